/*
 * Reports one completed purchase to several analytics destinations in a fixed sequence: a log
 * line, an Adjust revenue event, a Firebase inapp_purchase event, an optional Facebook purchase,
 * an iap_sdk_event through device info, and a live updates request. Each step runs directly inside
 * track, except the live updates request, which is launched on its manager's scope and not
 * awaited.
 */
package pellevan.saykit.billing

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

internal class PurchaseTrackingLambda(
    private val owner: TrackingServiceHolder,
    private val price: Float,
    private val currency: String,
    private val transactionId: String,
    private val adjustIapToken: String?,
    private val attemptId: String?,
    private val offstorePayment: Boolean,
) {

    suspend fun track() {
        "price=${price}, currency=${currency}, transactionId=${transactionId}, "
            .plus("adjustIapToken=${adjustIapToken}, attemptId=${attemptId}")
            .let { AppLogger.log(owner.dependencies.getLogger(), "BillingTracker", "trackGeneralPurchase", it) }

        adjustIapToken?.let {
            // Adjust is called only when an Adjust token was given and the attribution provider is
            // set to adjust; the transaction id becomes the event's order id.
            if (TrackingConfig.attributionProvider == "adjust") {
                val event = AdjustEvent(it)
                event.setOrderId(transactionId)
                event.setRevenue(price.toDouble(), currency)
                Adjust.trackEvent(event)
            }
        }

        val bundle = Bundle().apply {
            putString("currency", currency)

            // A zero price omits the value entry, so the event then carries only the currency.
            price.takeIf { it != 0f }
                ?.also { putFloat("value", it) }
        }
        ServiceLocator.firebaseTracker.analytics.logEvent("inapp_purchase", bundle)

        // Facebook reporting needs the purchase manager not disabled and IAP revenue reporting
        // switched on; any other pair of values skips it.
        if (
            RemoteConfigHolder.get().runtime.disable_fb_purchase_manager != 1 &&
            RemoteConfigHolder.get().runtime.fb_purchase_iap_revenue == 1
        ) {
            // the purchase must not be reported twice when Facebook logs it on its own
            if (ServiceLocator.facebookSettingsHolder.settings.facebookAutoLoggingEnabled) {
                ExceptionLogger.track(
                    "sk_exception",
                    message = "[FBPurchaseManager][trackPurchase] fb_purchase_iap_revenue == 1, "
                        .plus("facebookAutoLoggingEnabled == true")
                )
            } else {
                FacebookTracker.trackPurchase(price, currency)
            }
        }

        JsonObject()
            .apply {
                addProperty("currency", currency)
                addProperty("price", price)
                addProperty("transactionId", transactionId)
                // attemptId appears in the JSON only when present; offstorePayment is always
                // written.
                attemptId?.let { addProperty("attemptId", it) }
                addProperty("offstorePayment", offstorePayment)
            }
            .toString()
            .let { owner.dependencies.getDeviceInfo().track(
                type = "iap_sdk_event",
                data = it,
            ) }

        val liveUpdates = owner.dependencies.getLiveUpdatesManager()
        // When live updates are inactive, no request is built or sent.
        if (liveUpdates.isActive()) {
            liveUpdates.dependencies.getLogger().log("[LiveUpdates][Manager][inAppPurchase]")
            val request = LiveUpdatesRequest(liveUpdates.settings, liveUpdates.state)
            liveUpdates.dependencies.getScope().launch {
                liveUpdates.sendRequest(request)
            }
        }
    }
}
