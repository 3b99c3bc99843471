/*
 * Checks ProductsJsonMapper, which turns a JSON array of product ids and types into a JSON object
 * of products with their store details, or into an error object. The map helper runs the mapper
 * through a fresh billingComponent on the worker, and the test client's owned purchases decide
 * each product's isPurchased.
 */
package pellevan.saykit.billing

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductsJsonMapperTest {
    /**
     * Wraps the mapper so that every test runs it on the worker.
     */
    private fun SayKit.map(json: String?) = runOnWorker { ProductsJsonMapper(billingComponent(), json).map() }

    @Test
    fun mapsTheGamesProductsWithTheirStoreDetails() {
        val kit = startSdk(TestBillingClient().apply { own("vip") })
        // The client owns vip, so vip should map with isPurchased true and coins with false.
        val json = kit.map("""[{"productId":"coins","productType":"Consumable"},{"productId":"vip","productType":"Subscription"}]""")
        val (coins, vip) = JsonParser.parseString(json).asJsonObject["products"].asJsonArray.map { it.asJsonObject }
        assertEquals(
            """{"type":"Consumable","id":"coins","marketName":"Coins","description":"A bag of coins","price":"$0.99",""" +
                """"priceAmountMicros":990000,"priceCurrencyCode":"USD","isPurchased":false}""",
            coins.toString(),
        )
        assertEquals(listOf("Subscription", "P1W", "$4.99", "true"), listOf("type", "freeTrialDuration", "price", "isPurchased").map { vip[it].asString })
        val (base, trial) = vip["offers"].asJsonArray.map { it.asJsonObject }
        // Only the trial offer carries an eventCategory; the base offer has none.
        assertFalse(base.has("eventCategory"))
        assertEquals(listOf("trial", "vip-trial", "Free", "P1W"), listOf("eventCategory", "offerToken", "introPrice", "billingPeriod").map { trial[it].asString })
        assertFalse(json.contains("error"))
    }

    @Test
    fun inputWithoutAnyReadableProductIsAnInvalidParamError() {
        val kit = startSdk()
        for (input in listOf(null, "not json", "[]", """[{"productType":"Consumable"},{"productId":"coins"}]""")) {
            // Each input gives the same error object carrying InvalidParam's numeric code: null,
            // text that is not JSON, an empty array, and entries each missing productId or
            // productType.
            assertEquals("""{"error":{"code":${ErrorCode.InvalidParam.value}}}""", kit.map(input))
        }
        // Across all four inputs, only one log line is written by BillingRequestHandler.
        assertTrue(logs("BillingRequestHandler").single().startsWith("[fetchProducts]"))
    }

    @Test
    fun aBlankIdIsDroppedAndTheOthersStay() {
        val kit = startSdk()
        // An id made only of blanks is dropped, and the valid entry after it still maps.
        val json = kit.map("""[{"productId":"  ","productType":"Consumable"},{"productId":"coins","productType":"Consumable"}]""")
        assertEquals(listOf("coins"), JsonParser.parseString(json).asJsonObject["products"].asJsonArray.map { it.asJsonObject["id"].asString })
    }
}
