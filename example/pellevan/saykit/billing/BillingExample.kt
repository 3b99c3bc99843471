/*
 * Runs a Robolectric test that builds an Activity, a billing client holding a one-time "coins"
 * product and a "vip" subscription with one monthly offer, and a SayKit around them, then turns
 * billing on. On an IO coroutine in the SDK's scope it fetches both products, prints each one, and
 * starts a Google Play purchase of the coins. The test thread meanwhile drains the main looper
 * every 10 ms until that job completes, so work the SDK posts to the main thread can run, and then
 * prints the purchase's result.
 */
package pellevan.saykit.billing

import adnetwork.AdNetwork
import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's part: an Activity, the Play billing stand-in with its catalogue, and the SDK's start. */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Prices are in micros, so 990_000 is $0.99 and 4_990_000 is $4.99; "P1M" is an ISO 8601
        // period of one month.
        val catalogue = listOf(
            ProductDetails(
                "coins", BillingClient.ProductType.INAPP, "Coins (Example)", "Coins", "A bag of 100 coins",
                oneTimePurchaseOfferDetails = ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000, "USD"),
            ),
            ProductDetails(
                "vip", BillingClient.ProductType.SUBS, "VIP (Example)", "VIP", "Monthly VIP pass",
                subscriptionOfferDetails = listOf(
                    SubscriptionOfferDetails("intro", "vip-intro", PricingPhases(listOf(PricingPhase("$4.99", 4_990_000, "USD", "P1M")))),
                ),
            ),
        )
        val sdk = SayKit(activity, BillingClient(catalogue), AdNetwork("example-network", 1.0))
        sdk.billing.enabled = true

        val products = listOf(ValidatedProduct("coins", ProductKind.Consumable), ValidatedProduct("vip", ProductKind.Subscription))
        val job = sdk.scope.async(Dispatchers.IO) {
            val fetched = sdk.billing.fetchProducts(products)
            (fetched.value as List<*>).forEach { println("Fetched: $it") }
            // products[0] is the consumable coins, bought through the platform's Google channel
            // with a default request: no offer token and no subscription replacement.
            sdk.billing.startPurchase(products[0], PaymentOption(PaymentMethod.Platform, PaymentChannel.Google), PurchaseRequest())
        }
        // The app's main thread runs while the SDK works and shows its dialogs.
        while (!job.isCompleted) {
            // Runs every task queued on the main looper so far, here on the test thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job has already completed, so await returns its value at once.
        println("Purchase of coins: ${runBlocking { job.await() }}")
    }
}
