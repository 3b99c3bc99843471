/*
 * Logs the purchase token, then resets the purchase cache on its IO dispatcher. Only after that
 * reset does it pass the token and optional order id to the owner's execute.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.withContext

internal class GoogleBillingPurchaseLambda(
    private val owner: PurchaseStorage,
    private val purchaseToken: String,
    private val orderId: String?,
) {

    suspend operator fun invoke() = run {
        owner.dependencies.getLogger().let { AppLogger.log(it, "GoogleBilling", purchaseToken, null) }

        val purchaseCache = owner.dependencies.getPurchaseCache()
        withContext(purchaseCache.dependencies.getDispatchers().io) {
            purchaseCache.reset()
        }

        owner.execute(purchaseToken, orderId)
    }
}
