/*
 * Checks that confirming consumes consumables and acknowledges other purchases, that consuming
 * removes a purchase from the store, and that purchase updates finish the stored request rows.
 * Each test drives the manager through startSdk with a TestBillingClient and reads back the
 * client's owned purchases or the request's status column. The last test checks that a completed
 * purchase leaves a validation that PurchaseValidationLookup can find by token.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.Purchase.PurchaseState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfirmTest {
    private fun bought(id: String, kind: ProductKind) =
        ProductPurchase(id, kind, id, "", PaymentMethod.Platform, null, null, null, null)

    @Test
    fun confirmConsumesConsumablesAndAcknowledgesTheRest() {
        val client = TestBillingClient().apply { own("coins"); own("vip") }
        val kit = startSdk(client)
        // A successful confirm returns the same purchase it was given as its value.
        assertEquals(bought("coins", ProductKind.Consumable), runOnWorker { kit.billing.confirmPurchase(bought("coins", ProductKind.Consumable)) }.value)
        runOnWorker { kit.billing.confirmPurchase(bought("vip", ProductKind.Subscription)) }
        // Only the subscription stays owned, now acknowledged; the consumable was consumed away.
        assertEquals(listOf("token-vip" to true), client.owned().map { it.purchaseToken to it.isAcknowledged })
        assertEquals(listOf("vip"), runOnWorker { kit.billing.getConfirmedProducts() }.data()!!.map { it.id })
    }

    @Test
    fun confirmFailsWithoutAPurchaseOrWhenDisabled() {
        val kit = startSdk()
        // No owned purchase exists, so the confirm fails with ItemNotOwned before the manager is
        // disabled below.
        assertEquals(ErrorCode.ItemNotOwned, runOnWorker { kit.billing.confirmPurchase(bought("coins", ProductKind.Consumable)) }.error()?.code)
        kit.billing.enabled = false
        assertEquals(ErrorCode.ServiceDisabled, runBlocking { kit.billing.confirmPurchase(bought("coins", ProductKind.Consumable)) }.error()?.code)
    }

    @Test
    fun consumePurchaseRemovesItFromTheStore() {
        val client = TestBillingClient()
        val purchase = client.own("coins")
        val kit = startSdk(client)
        runOnWorker { kit.billing.consumePurchase(purchase, purchase.signature) }
        assertTrue(client.owned().isEmpty())
    }

    @Test
    fun anUpdateForAnOwnedPurchaseFinishesItsRequest() {
        // The store answers with a PENDING purchase, so the request row gets its token and stays
        // "pending".
        val client = TestBillingClient(paid = true).apply { state = PurchaseState.PENDING }
        val kit = startSdk(client)
        runOnWorker { kit.billing.startPurchase(ValidatedProduct("coins", ProductKind.Consumable), PaymentOption(PaymentMethod.Platform, PaymentChannel.Google), PurchaseRequest()) }
        assertEquals("pending", requestStatus(kit, "coins"))
        client.own("coins", state = PurchaseState.PURCHASED)
        // The update carries the token that markPending stored, which is how finish finds the row
        // to mark "finished".
        runOnWorker { kit.billing.handlePurchaseUpdate(PurchaseUpdate("token-coins", "GPA.coins")) }
        assertEquals("finished", requestStatus(kit, "coins"))
    }

    @Test
    fun lookupReturnsTheValidationStoredByAPurchase() {
        val kit = startSdk(TestBillingClient(paid = true))
        runOnWorker { kit.billing.startPurchase(ValidatedProduct("coins", ProductKind.Consumable), PaymentOption(PaymentMethod.Platform, PaymentChannel.Google), PurchaseRequest()) }
        assertEquals(ValidPurchaseResult, runBlocking { PurchaseValidationLookup(kit.store, "token-coins").lookup() })
        // An unknown token has no stored row, so the lookup returns null.
        assertNull(runBlocking { PurchaseValidationLookup(kit.store, "token-unknown").lookup() })
    }
}
