/*
 * Tests use these shared fixtures the same way: they build a kit with startSdk over a
 * TestBillingClient and run suspend calls through runOnWorker, so that main-thread work such as
 * dialogs and listener callbacks still progresses. They then read the results back from dialogs,
 * log tags and purchase_requests rows. ConfigHolder.current and Robolectric's ShadowLog and
 * ShadowAlertDialog are process-wide, so a value set in one step is seen by every later call.
 */
package pellevan.saykit.billing

import adnetwork.AdNetwork
import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * A one-time product priced at 990_000 micros, which is 0.99 USD.
 */
val coins = ProductDetails(
    "coins", "inapp", "Coins (Game)", "Coins", "A bag of coins",
    oneTimePurchaseOfferDetails = ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000, "USD"),
)

/**
 * A subscription with two offers: a base offer with no offerId, and a trial offer with a free week
 * before the monthly price.
 */
val vip = ProductDetails(
    "vip", "subs", "VIP (Game)", "VIP", "Monthly VIP pass",
    subscriptionOfferDetails = listOf(
        SubscriptionOfferDetails(null, "vip-base", PricingPhases(listOf(PricingPhase("$4.99", 4_990_000, "USD", "P1M")))),
        SubscriptionOfferDetails(
            "trial", "vip-trial",
            PricingPhases(listOf(PricingPhase("Free", 0, "USD", "P1W"), PricingPhase("$4.99", 4_990_000, "USD", "P1M"))),
        ),
    ),
)

/** The Play stand-in as tests drive it: they add owned purchases, and a paid one completes the flow. */
class TestBillingClient(
    catalogue: List<ProductDetails> = listOf(coins, vip),
    private val paid: Boolean = false,
) : BillingClient(catalogue) {
    // These are read only when own builds a purchase, so a change affects purchases created
    // afterwards, not ones already held.
    var state = Purchase.PurchaseState.PURCHASED
    var packageName = "pellevan.saykit"
    var signature = "signed"

    // The order id is "GPA.<id>" and the token is "token-<id>". Any held purchase with the same
    // token is replaced, so calling own("coins") twice leaves a single token-coins entry.
    fun own(productId: String, acknowledged: Boolean = false, state: Int = this.state): Purchase {
        val json = JSONObject().put("orderId", "GPA.$productId").put("packageName", packageName)
            .put("purchaseToken", "token-$productId").put("purchaseState", state)
            .put("acknowledged", acknowledged).put("productIds", JSONArray(listOf(productId)))
        return Purchase(json.toString(), signature).also { p ->
            synchronized(purchases) { purchases.removeAll { it.purchaseToken == p.purchaseToken }; purchases += p }
        }
    }

    // Copies the list under the lock, so the caller can iterate while a worker is still adding or
    // acknowledging purchases.
    fun owned() = synchronized(purchases) { purchases.toList() }

    // A paid flow delivers the owned purchase to the listener synchronously, before returning OK;
    // an unpaid one falls back to the user's cancel.
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!paid) return super.launchBillingFlow(activity, params)
        updatesListener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(own(params.productDetails.productId)))
        return BillingResult(BillingResponseCode.OK)
    }
}

/**
 * Resets the global config first so flags set by an earlier kit do not leak in, then enables
 * billing on the new kit.
 */
internal fun startSdk(client: BillingClient = TestBillingClient(), network: AdNetwork = AdNetwork("net", 2.5), http: okhttp3.OkHttpClient = okhttp3.OkHttpClient()): SayKit {
    ConfigHolder.current = RemoteConfig()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    return SayKit(activity, client, network, http).also { it.billing.enabled = true }
}

/**
 * Runs [block] off the main thread while the main looper runs; the first dialog that shows gets
 * [press] clicked, when given.
 */
@OptIn(DelicateCoroutinesApi::class)
fun <T> runOnWorker(press: Int? = null, block: suspend () -> T): T {
    // Runs the block on IO so this thread stays free to idle the main looper; otherwise work the
    // block waits for on the main thread would never run.
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    // Starts as already pressed when no button is given, so nothing is clicked.
    var pressed = press == null
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The click happens at most once, on the latest dialog, and only once it is showing.
        if (!pressed && dialog != null && dialog.isShowing) {
            pressed = true
            dialog.getButton(press!!).performClick()
        }
        Thread.sleep(5)
    }
    // Runs whatever the block posted to the main thread in its last step before the result is
    // read.
    shadowOf(Looper.getMainLooper()).idle()
    // The job has already completed, so this returns at once or rethrows the block's exception.
    return runBlocking { job.await() }
}

/**
 * The latest dialog may already be dismissed; this gives null only when no dialog was ever shown.
 */
fun dialogTitle(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

fun dialogs(): List<AlertDialog> = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

/**
 * Reads the status from the last row the query returns, and gives null when the product has no
 * request row.
 */
internal fun requestStatus(kit: SayKit, productId: String): String? =
    kit.database.readableDatabase.rawQuery("SELECT status FROM purchase_requests WHERE product_id = ?", arrayOf(productId))
        .use { if (it.moveToLast()) it.getString(0) else null }
