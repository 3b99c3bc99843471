/*
 * Starts the SDK under Robolectric with a test billing client and checks the billing manager's
 * product and purchase queries. Each test starts a fresh kit and reads the results and the
 * "BillingManager" log lines. The tests cover filtering to products the store knows, splitting
 * purchases by their acknowledged flag, the answer from a disabled manager, main-looper delivery
 * of onClear, and the state flags that updateState sets.
 */
package pellevan.saykit.billing

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingQueriesTest {

    @Test
    fun fetchProductsReturnsTheStoreProductsItKnows() {
        val kit = startSdk()
        val result = runOnWorker {
            kit.billing.fetchProducts(
                listOf(
                    ValidatedProduct("coins", ProductKind.Consumable),
                    ValidatedProduct("vip", ProductKind.Subscription),
                    ValidatedProduct("unknown", ProductKind.NonConsumable),
                ),
            )
        }
        // The "unknown" id is missing from the result, because the test store knows only coins and
        // vip.
        val products = (result.value as List<*>).map { it as StoreProduct }
        // The titles come from the test client with the app name in parentheses.
        assertEquals(listOf("coins" to "Coins (Game)", "vip" to "VIP (Game)"), products.map { it.id to it.details.title })
        assertTrue(logs("BillingManager").any { it.startsWith("[fetchProducts]") })
    }

    @Test
    fun confirmedAndNonConfirmedQueriesSplitTheStorePurchases() {
        // Only the acknowledged flag decides which of the two queries returns each purchase.
        val client = TestBillingClient().apply { own("coins", acknowledged = true); own("vip", acknowledged = false) }
        val kit = startSdk(client)
        val confirmed = runOnWorker { kit.billing.getConfirmedProducts() }
        val nonConfirmed = runOnWorker { kit.billing.getNonConfirmedProducts() }
        assertEquals(listOf("coins"), confirmed.data()!!.map { it.id })
        assertEquals(listOf("vip"), nonConfirmed.data()!!.map { it.id })
        assertTrue(logs("BillingManager").any { it.startsWith("[getNonConfirmedProducts]") })
    }

    @Test
    fun aDisabledManagerAnswersServiceDisabled() {
        val kit = startSdk(TestBillingClient().apply { own("coins") })
        kit.billing.enabled = false
        val disabled = BillingError(ErrorCode.ServiceDisabled, null)
        runBlocking {
            assertEquals(disabled, kit.billing.fetchProducts(listOf(ValidatedProduct("coins", ProductKind.Consumable))).error())
            assertEquals(disabled, kit.billing.getConfirmedProducts().error())
            assertEquals(disabled, kit.billing.getNonConfirmedProducts().error())
        }
        // No log line is written at all, so each disabled query answered before reaching its
        // logged path.
        assertTrue(logs("BillingManager").isEmpty())
    }

    @Test
    fun reportRunsOnClearOnTheMainLooper() {
        val kit = startSdk()
        var clearedOnMain = false
        kit.billing.onClear = { clearedOnMain = Looper.myLooper() == Looper.getMainLooper() }
        kit.billing.reportNonConfirmedPurchases()
        val deadline = System.currentTimeMillis() + 5_000
        // onClear is posted to the main looper from another thread at an unknown moment, so the
        // looper is idled repeatedly until the flag is set or 5 s pass.
        while (!clearedOnMain && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clearedOnMain)
    }

    @Test
    fun updateStateSetsRestoredAndClearsBusy() {
        val kit = startSdk()
        kit.billing.busyState.value = true
        // The busy flag is set beforehand, so a false value after the call proves updateState
        // cleared it.
        runOnWorker { kit.billing.updateState(clear = true, restore = true) }
        assertTrue(kit.billing.restored)
        assertFalse(kit.billing.busyState.value)
    }
}
