/*
 * Holds a purchase JSON string and its signature as purchase data.
 */
package pellevan.saykit.billing

internal data class GooglePurchase(
    val purchaseJson: String,
    val signature: String,
) : PurchaseData() {

    override fun toString(): String = "Google(purchaseJson=$purchaseJson, signature=$signature)"
}
