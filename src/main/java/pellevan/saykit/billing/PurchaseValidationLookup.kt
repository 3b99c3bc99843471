/*
 * Logs the purchase token, then returns whatever the purchase validation DAO's get yields for it.
 */
package pellevan.saykit.billing

internal class PurchaseValidationLookup(
    private val storage: BillingStorage,
    private val purchaseToken: String
) {

    suspend fun lookup() = run {
        "purchaseToken=${purchaseToken}".let {
            AppLogger.log(storage.dependencies.getLogger(), "BillingStorage", "getPurchaseValidation", it)
        }

        storage
            .dependencies
            .getPurchaseValidationDao()
            .get(purchaseToken)
    }
}
