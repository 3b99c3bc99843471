/*
 * Gives the small implementations that SayKit and the service containers plug into billing.
 * PurchaseApiClient and PurchaseAnalytics reach the billing client, logger and tracking through
 * PurchaseServices. The trackers turn billing errors, SayPay fail popups and cancels into named
 * Analytics events, and DialogsImpl shows alert dialogs on the Activity. ServiceLocator's two
 * lateinit trackers are set in SayKit's init, and FacebookTracker can only be used after that.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.app.AlertDialog
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import java.math.BigDecimal
import java.util.Currency
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.saypay.SayPayService

internal class PurchaseApiClient(val services: PurchaseServices) {
    /** Null when the store acknowledged the purchase, the store's error otherwise. */
    suspend fun acknowledge(purchaseToken: String): BillingError? {
        val result = services.billingClient().acknowledge(purchaseToken)
        // Any response code other than OK is converted by toBillingError and tagged with
        // "acknowledge" as the method.
        return if (result.responseCode == BillingResponseCode.OK) null else toBillingError(result, "acknowledge")
    }
}

internal class PurchaseAnalytics(
    val services: PurchaseServices,
    private val tracking: TrackingServiceHolder,
    private val events: Analytics,
) {
    suspend fun trackPurchase(product: MappedProduct, purchase: Purchase, apiKey: String, sessionId: String, deviceId: String) {
        services.logger().log("PurchaseAnalytics", "trackPurchase", "apiKey=$apiKey sessionId=$sessionId deviceId=$deviceId")
        PurchaseTrackingLambda(
            owner = tracking,
            price = (product.price.amountMicros ?: 0L) / 1_000_000f,
            currency = product.price.currencyCode.orEmpty(),
            transactionId = purchase.orderId ?: purchase.purchaseToken,
            adjustIapToken = TrackingConfig.adjustIapToken,
            attemptId = null,
            offstorePayment = false,
        ).track()
    }

    fun reportCanceled(productId: String) = events.track(name = "sk_purchase_canceled", data = productId)
}

internal class TrackingServiceHolder(val dependencies: ServiceContainer)

internal class PurchaseTrackerImpl(private val analytics: Analytics) : PurchaseTracker {
    /**
     * The method, message and error are packed into one data string, so the event has a single
     * text field.
     */
    override fun trackError(error: BillingError, message: String, method: String) =
        analytics.track(name = "sk_purchase_error", data = "method=$method message=$message error=$error")

    override fun trackFailPopupShown(productId: String) = analytics.track(name = "sk_saypay_fail_popup", data = productId)

    override fun trackFailPopupChoice(choice: ConfirmChoice, productId: String) =
        analytics.track(name = "sk_saypay_fail_popup_choice", data = "$productId $choice")
}

/** Alert dialogs on the app's Activity, shown on the main thread. */
internal class DialogsImpl(private val activity: Activity) : Dialogs {
    /**
     * The dialog is built on the main thread, and the coroutine stays suspended until a button
     * resumes it with that choice; setCancelable(false) keeps back presses and outside taps from
     * closing the dialog without an answer.
     */
    override suspend fun show(title: Int, message: Int, positive: Int, negative: Int) = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { answer ->
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positive) { _, _ -> answer.resume(ConfirmChoice.Positive) }
                .setNegativeButton(negative) { _, _ -> answer.resume(ConfirmChoice.Negative) }
                .show()
        }
    }

    /**
     * The three-argument show behaves the same as showInfo.
     */
    override suspend fun show(title: Int, message: Int, action: Int) = showInfo(title, message, action)

    override suspend fun showInfo(title: Int, message: Int, action: Int) {
        withContext(Dispatchers.Main) {
            // Returns as soon as the dialog is shown; the null listener means the button only
            // closes it, and nothing waits for the tap.
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(action, null).show()
        }
    }
}

internal class SayPayImpl(private val service: SayPayService) : SayPay {
    /** SayPay's answer for the product; the service can only answer that it is unavailable. */
    override fun purchase(product: StoreProduct, accountId: String, isSayPay: Boolean, purchase: PurchaseRequest): FetchResult {
        // The checkout status only goes into the error text, and every call returns a
        // SayPayUnavailable error.
        val status = service.checkout(product.id, accountId, isSayPay)
        return FetchResult(BillingError(ErrorCode.SayPayUnavailable, "SayPay answered $status"))
    }
}

internal class FirebaseTracker(val analytics: FirebaseAnalytics)

internal class FacebookSettings(@Volatile var facebookAutoLoggingEnabled: Boolean = false)

internal class FacebookSettingsHolder(val settings: FacebookSettings = FacebookSettings())

/** The trackers that the SDK's start sets up. */
internal object ServiceLocator {
    /**
     * Reading either field before SayKit's init has set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var firebaseTracker: FirebaseTracker
    lateinit var facebookLogger: AppEventsLogger
    val facebookSettingsHolder = FacebookSettingsHolder()
}

internal object FacebookTracker {
    fun trackPurchase(price: Float, currency: String) =
        ServiceLocator.facebookLogger.logPurchase(BigDecimal(price.toString()), Currency.getInstance(currency))
}
