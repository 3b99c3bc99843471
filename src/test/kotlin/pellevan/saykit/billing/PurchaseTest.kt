/*
 * Drives SayKit's purchase flow end to end under Robolectric, with TestBillingClient playing the
 * Play store. Each test builds a kit with startSdk, buys through the buy helper so that
 * startPurchase runs on a worker while the main looper keeps going, and then checks four things:
 * the returned error code or ProductPurchase, the newest purchase_requests status, the log lines
 * under analytics tags, and the title of the latest alert dialog. ConfigHolder.current is swapped
 * mid-test to switch on the SayPay fail popup or strict verification, and startSdk resets it for
 * the next kit.
 */
package pellevan.saykit.billing

import android.content.DialogInterface
import android.database.DatabaseUtils
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase.PurchaseState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * Matches the consumable coins entry in the default catalogue, so the default buy succeeds or
     * fails for store reasons rather than an unknown id.
     */
    private val coinsProduct = ValidatedProduct("coins", ProductKind.Consumable)
    private val platform = PaymentOption(PaymentMethod.Platform, PaymentChannel.Google)
    private val sayPay = PaymentOption(PaymentMethod.SayPay, PaymentChannel.SayPay)

    /**
     * The defaults make a Play purchase of coins; press is handed to runOnWorker, which clicks
     * that button on the first dialog shown while the purchase runs.
     */
    private fun SayKit.buy(product: ValidatedProduct = coinsProduct, option: PaymentOption = platform, press: Int? = null) =
        runOnWorker(press) { billing.startPurchase(product, option, PurchaseRequest()) }

    @Test
    fun anUnpaidPlayPurchaseEndsAsTheUsersCancel() {
        // The default client is unpaid, so its billing flow reports USER_CANCELED and the request
        // row ends as failed.
        val kit = startSdk()
        assertEquals(ErrorCode.Canceled, kit.buy().error()?.code)
        assertEquals("failed", requestStatus(kit, "coins"))
        assertTrue(logs("Analytics").any { it.startsWith("[sk_purchase_canceled]") })
        assertEquals("Purchase failed", dialogTitle())
    }

    @Test
    fun aPaidPurchaseIsRecordedTrackedAndShown() {
        // With paid set, the billing flow hands a freshly owned coins purchase to the listener
        // with an OK result.
        val kit = startSdk(TestBillingClient(paid = true))
        val purchase = kit.buy().value as ProductPurchase
        assertEquals("Coins (Game)" to PaymentMethod.Platform, purchase.title to purchase.paymentMethod)
        assertEquals("finished", requestStatus(kit, "coins"))
        // The purchase is stored as exactly one products row for coins.
        assertEquals(1L, DatabaseUtils.queryNumEntries(kit.database.readableDatabase, "products", "id = ?", arrayOf("coins")))
        assertTrue(logs("FirebaseAnalytics").any { it.startsWith("inapp_purchase") })
        assertEquals("Purchase complete", dialogTitle())
    }

    @Test
    fun sayPayIsOnlyAskedWhenEnabledAndRequested() {
        val kit = startSdk()
        // SayPay is off by default, so the purchase fails before any request row is written.
        assertEquals(ErrorCode.ServiceDisabled, kit.buy(option = sayPay).error()?.code)
        assertNull(requestStatus(kit, "coins"))
        assertTrue(logs("Analytics").any { it.startsWith("[sk_purchase_error]") })

        kit.billing.sayPayEnabled = true
        // Once SayPay is enabled, the SayPay checkout always answers unavailable, and still no
        // request row appears.
        assertEquals(ErrorCode.SayPayUnavailable, kit.buy(option = sayPay).error()?.code)
        assertNull(requestStatus(kit, "coins"))
        // A platform option goes straight to the Play store.
        assertEquals(ErrorCode.Canceled, kit.buy(option = platform).error()?.code)
        assertEquals("failed", requestStatus(kit, "coins"))
    }

    @Test
    fun aFailedSayPayPurchaseOffersThePlayStore() {
        val kit = startSdk()
        kit.billing.sayPayEnabled = true
        // This flag makes a SayPay failure ask the user, through a dialog, whether to try the Play
        // store.
        ConfigHolder.current = RemoteConfig(RuntimeConfig(saypay_fail_popup = 1))

        // The negative button keeps the SayPay error, and "Payment failed" is the only dialog
        // shown.
        assertEquals(ErrorCode.SayPayUnavailable, kit.buy(option = sayPay, press = DialogInterface.BUTTON_NEGATIVE).error()?.code)
        assertEquals(listOf("Payment failed"), dialogs().map { org.robolectric.Shadows.shadowOf(it).title.toString() })
        assertNull(requestStatus(kit, "coins"))

        // The positive button falls through to the unpaid Play store, which cancels; the logged
        // choice ends with the product id and "Positive".
        assertEquals(ErrorCode.Canceled, kit.buy(option = sayPay, press = DialogInterface.BUTTON_POSITIVE).error()?.code)
        assertEquals("failed", requestStatus(kit, "coins"))
        assertEquals("Purchase failed", dialogTitle())
        assertTrue(logs("Analytics").any { it.startsWith("[sk_saypay_fail_popup_choice]") && it.endsWith("coins Positive") })
    }

    @Test
    fun runPurchaseFailures() {
        // A subscription with an empty offer list, so no offer can be picked for it.
        val bare = ProductDetails("bare", "subs", "Bare", "Bare", "No offers", subscriptionOfferDetails = emptyList())
        // This catalogue holds only coins and bare, so "ghost" cannot be found.
        val unpaid = startSdk(TestBillingClient(listOf(coins, bare)))
        assertEquals("Failed to find product ghost", unpaid.buy(ValidatedProduct("ghost", ProductKind.Consumable)).error()?.message)
        val noOffer = unpaid.buy(ValidatedProduct("bare", ProductKind.Subscription)).error()?.message
        assertTrue(noOffer!!.startsWith("Failed to find an offer"))

        // Owned purchases from this client carry the PENDING state in their JSON.
        val pending = startSdk(TestBillingClient(paid = true).apply { state = PurchaseState.PENDING })
        assertEquals(ErrorCode.Pending, pending.buy().error()?.code)
        assertEquals("pending", requestStatus(pending, "coins"))
        assertEquals("Purchase pending", dialogTitle())

        // An empty signature passes under the default config, but the same kit fails validation
        // once strict verification is on.
        val unsigned = startSdk(TestBillingClient(paid = true).apply { signature = "" })
        assertTrue(unsigned.buy().value is ProductPurchase)
        ConfigHolder.current = RemoteConfig(RuntimeConfig(strict_verification_enabled = true))
        assertEquals(ErrorCode.ValidationError, unsigned.buy().error()?.code)

        // A purchase whose package name differs from "pellevan.saykit" is rejected as invalid.
        val foreign = startSdk(TestBillingClient(paid = true).apply { packageName = "other.app" })
        assertEquals(ErrorCode.InvalidPurchase, foreign.buy().error()?.code)
        assertEquals("Verification failed", dialogTitle())
    }

    @Test
    fun anInterruptedPurchaseIsRecoveredFromTheStore() {
        // The store already owns an unacknowledged coins purchase and the client is unpaid, so the
        // buy can only succeed by recovering that purchase, which must end acknowledged.
        val client = TestBillingClient().apply { own("coins", acknowledged = false) }
        val kit = startSdk(client)
        assertEquals("Coins (Game)", (kit.buy().value as ProductPurchase).title)
        assertTrue(client.owned().single().isAcknowledged)
        assertTrue(logs("GoogleBilling").any { it.contains("Interrupted purchase has been recovered") })
    }
}
