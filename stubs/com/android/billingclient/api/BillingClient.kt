/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing), whose real client
 * needs Google Play services at run time. It serves product details from the catalogue the app
 * gives it and answers unpaid: a purchase flow ends as the user's cancel, and the store owns no
 * purchase unless one is added to `purchases`.
 */
package com.android.billingclient.api

import android.app.Activity
import org.json.JSONObject

open class BillingClient(private val catalogue: List<ProductDetails>) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    /** The purchases the store holds for this user. */
    protected val purchases = mutableListOf<Purchase>()
    protected var updatesListener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) {
        updatesListener = listener
    }

    suspend fun queryProductDetails(productIds: List<String>, productType: String) = ProductDetailsResult(
        BillingResult(BillingResponseCode.OK),
        catalogue.filter { it.productId in productIds && it.productType == productType },
    )

    suspend fun queryPurchasesAsync(productType: String) = PurchasesResult(
        BillingResult(BillingResponseCode.OK),
        synchronized(purchases) {
            purchases.filter { p -> catalogue.any { it.productId in p.products && it.productType == productType } }
        },
    )

    suspend fun acknowledgePurchase(purchaseToken: String): BillingResult = synchronized(purchases) {
        val index = purchases.indexOfFirst { it.purchaseToken == purchaseToken }
        if (index < 0) return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase for $purchaseToken")
        val purchase = purchases[index]
        purchases[index] = Purchase(JSONObject(purchase.originalJson).put("acknowledged", true).toString(), purchase.signature)
        BillingResult(BillingResponseCode.OK)
    }

    suspend fun consumePurchase(purchaseToken: String): BillingResult = synchronized(purchases) {
        if (purchases.removeAll { it.purchaseToken == purchaseToken }) BillingResult(BillingResponseCode.OK)
        else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase for $purchaseToken")
    }

    /** The flow opens, and the user leaves it without paying. */
    open fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        updatesListener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null)
        return BillingResult(BillingResponseCode.OK)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}

class BillingFlowParams(
    val productDetails: ProductDetails,
    val offerToken: String?,
    val obfuscatedAccountId: String?,
    val replaceSubscriptions: Boolean,
)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)
