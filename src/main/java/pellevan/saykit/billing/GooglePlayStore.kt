/*
 * Implements the Google Play platform store: it fetches product details, lists purchased products,
 * runs purchases, and confirms, consumes or applies purchases that the store reports.
 * GooglePlayStore reads purchases through a cache held in its dependencies; prepare,
 * confirmPurchase and consumePurchase reset that cache so the next read asks the store again.
 * PlayBillingClient registers itself as the billing client's listener and turns the asynchronous
 * purchase callback into a suspended answer: it stores a deferred, launches the flow on the main
 * thread and awaits the callback. Every error that Play reports becomes a BillingError whose
 * ErrorCode carries the matching response code.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal typealias PurchaseStorage = GooglePlayStore

internal typealias BillingStorage = GooglePlayStore

/** The SDK's Google Play store. */
internal class GooglePlayStore(
    val dependencies: ServiceContainer,
    val services: PurchaseServices,
) : PlatformStore {

    /**
     * A getter, so each use asks the services for the client again instead of keeping one.
     */
    private val client get() = services.billingClient()

    /**
     * Groups products by billing type so that each type takes one details query; for coins and vip
     * that is one INAPP query for [coins] and one SUBS query for [vip]. The first failing query
     * ends the fetch with its error and drops whatever was found before it, and an id the store
     * doesn't return is simply absent from the list.
     */
    override suspend fun fetchProducts(products: List<ValidatedProduct>): FetchResult {
        val found = mutableListOf<StoreProduct>()
        for ((type, group) in products.groupBy { billingTypeOf(it.kind) }) {
            val (result, details) = client.queryDetails(group.map { it.id }, type)
            if (result.responseCode != BillingResponseCode.OK) return FetchResult(toBillingError(result, "fetchProducts"))
            details.orEmpty().mapTo(found) { StoreProduct(it.productId, null, it) }
        }
        return FetchResult(found)
    }

    override suspend fun getConfirmedProducts() = purchasedProducts(acknowledged = true)

    override suspend fun getNonConfirmedProducts() = purchasedProducts(acknowledged = false)

    /**
     * For each billing type, collects the ids of every purchase whose acknowledged flag matches
     * and maps them without a kind. A type with no such ids is skipped without a query, and the
     * first mapping that fails is returned with its error.
     */
    private suspend fun purchasedProducts(acknowledged: Boolean): ProductsResult {
        val products = mutableListOf<MappedProduct>()
        for (type in BillingType.entries) {
            val ids = purchases(type).filter { it.isAcknowledged == acknowledged }.flatMap { it.products }
            if (ids.isEmpty()) continue
            val result = mapProducts(ids, type, null)
            products += result.data() ?: return result
        }
        // Products are marked as purchased only after every type has mapped without error.
        products.forEach { it.isPurchased = true }
        return ProductsResult(products, null)
    }

    /** The store's purchases of one billing type, kept in the purchase cache until it is reset. */
    suspend fun purchases(type: BillingType) =
        dependencies.getPurchaseCache().get(type) { client.queryPurchases(type).purchasesList }

    /**
     * Details that mapProduct can't map, because they lack the offers of their type, are dropped
     * rather than failing the query.
     */
    suspend fun mapProducts(ids: List<String>, type: BillingType, kind: ProductKind?): ProductsResult {
        val (result, details) = client.queryDetails(ids, type)
        if (result.responseCode != BillingResponseCode.OK) return ProductsResult(null, toBillingError(result, "query $ids"))
        return ProductsResult(details.orEmpty().mapNotNull { mapProduct(it, kind, type) }, null)
    }

    override fun getAccountId() = services.settings().userId

    /**
     * Any answer from runPurchase other than a PurchaseResult, errors included, is returned
     * unchanged. On success the product is fetched again so that its store details can be paired
     * with the chosen payment option; if none come back, the result is an error coded Unknown.
     */
    override suspend fun purchase(product: ValidatedProduct, paymentOption: PaymentOption, purchase: PurchaseRequest): FetchResult {
        val result = runPurchase(this, "purchase", product, purchase, "purchase", services.settings().client) as FetchResult
        if (result.value !is PurchaseResult) return result
        val storeProduct = (fetchProducts(listOf(product)).value as? List<*>)?.firstOrNull() as? StoreProduct
            ?: return FetchResult(BillingError("Failed to find product ${product.id}"))
        return FetchResult(ProductPair(storeProduct, paymentOption))
    }

    /** Forgets the cached purchases, so that the operation sees the store as it is now. */
    fun prepare(mode: PrepareMode) {
        services.logger().log("GoogleBilling", "prepare", mode.name)
        dependencies.getPurchaseCache().reset()
    }

    /**
     * Logs the error with its tag and operation and wraps it, so a caller can return the result
     * directly.
     */
    fun fail(error: BillingError, tag: String, operation: String): FetchResult {
        services.logger().logError("GoogleBilling", tag, "error=$error operation=$operation")
        return FetchResult(error)
    }

    /**
     * Returns the validation stored for the purchase's token, else checks that the purchase is of
     * this app and product, and stores the answer. An unsigned purchase can't be checked.
     */
    suspend fun validate(purchase: Purchase, product: MappedProduct): PurchaseValidation? {
        // A validation already stored for the token is returned before any signature check, so a
        // token is checked only once and a stored InvalidPurchaseResult stays.
        PurchaseValidationLookup(this, purchase.purchaseToken).lookup()?.let { return it }
        // This failure is not stored, so the same purchase is checked again on the next call.
        if (purchase.signature.isBlank()) return ValidationFailure("Purchase is not signed")
        // Valid only when both hold: the purchase names this app's package and lists the product's
        // id.
        val valid = purchase.packageName == dependencies.getContext().packageName && product.id in purchase.products
        val validation = if (valid) ValidPurchaseResult else InvalidPurchaseResult
        dependencies.getPurchaseValidationDao().put(purchase.purchaseToken, validation)
        return validation
    }

    /** Applies a purchase that the store reports: read afresh, validated and its request finished. */
    suspend fun execute(purchaseToken: String, orderId: String?): Any {
        services.logger().log("GoogleBilling", "execute", "purchaseToken=$purchaseToken orderId=$orderId")
        for (type in BillingType.entries) {
            val purchase = purchases(type).firstOrNull { it.purchaseToken == purchaseToken } ?: continue
            val product = mapProducts(purchase.products, type, null).data()?.firstOrNull()
                ?: return fail(BillingError("Failed to map product ${purchase.products}"), "execute", "update")
            // The record is finished on the database's IO dispatcher before validation runs, so it
            // is finished whatever validateAndBuild then returns.
            services.dbHolder().let { db -> withContext(db.services.dispatchers().io.value) { db.finish(purchaseToken) } }
            return validateAndBuild(this, "execute", "update", product, purchase)
        }
        return fail(BillingError("Failed to find purchase $purchaseToken"), "execute", "update")
    }

    /** Consumes a consumable and acknowledges any other product; the store's error when it holds no purchase of it. */
    override suspend fun confirmPurchase(product: ProductPurchase): FetchResult {
        // Resets the purchase cache, so the lookup below reads the store's current purchases
        // rather than a list cached before the purchase.
        prepare(PrepareMode.Default)
        val purchase = purchases(billingTypeOf(product.kind)).firstOrNull { product.id in it.products }
            ?: return FetchResult(BillingError(ErrorCode.ItemNotOwned, "No purchase of ${product.id}"))
        val error = if (product.kind == ProductKind.Consumable) {
            // A consume answer other than OK becomes the error, with its code mapped through
            // toBillingError.
            client.consume(purchase.purchaseToken).let { if (it.responseCode == BillingResponseCode.OK) null else toBillingError(it, "consume") }
        } else {
            // The acknowledge call's answer is taken as the error, and null means success.
            services.purchaseApi().acknowledge(purchase.purchaseToken)
        }
        // Reset again, so the next read sees the purchase as consumed or acknowledged.
        dependencies.getPurchaseCache().reset()
        return FetchResult(error ?: product)
    }

    override suspend fun consumePurchase(purchase: Purchase, signature: Token) {
        services.logger().log("GoogleBilling", "consumePurchase", "purchaseToken=${purchase.purchaseToken} signature=$signature")
        // The consume answer is not read, and the cache is reset either way; the signature is only
        // logged.
        client.consume(purchase.purchaseToken)
        dependencies.getPurchaseCache().reset()
    }

    override suspend fun handlePurchaseUpdate(update: PurchaseUpdate) {
        GoogleBillingPurchaseLambda(this, update.purchaseToken, update.orderId)()
    }
}

/**
 * Picks the first ErrorCode whose playCode equals the response code. A code that no entry carries
 * maps to Unknown, as does Play's ERROR; for example, USER_CANCELED from a consume gives Canceled
 * with the message "consume: " followed by the debug message.
 */
internal fun toBillingError(result: BillingResult, description: String) = BillingError(
    ErrorCode.entries.firstOrNull { it.playCode == result.responseCode } ?: ErrorCode.Unknown,
    "$description: ${result.debugMessage}",
)

/** The billing flow's answer. */
internal class FlowResult(val billingResult: BillingResult, val purchases: List<Purchase>?)

/** The SDK's client for Google Play: it runs the billing flow on the app's Activity and awaits its answer. */
internal class PlayBillingClient(
    private val client: BillingClient,
    private val activity: Activity,
) : PurchasesUpdatedListener {
    // Holds the deferred of the flow in progress. Each fetchPurchases replaces it, so an update
    // completes only the latest flow, and an update that arrives when no flow was ever started is
    // dropped.
    @Volatile
    private var flow: CompletableDeferred<FlowResult>? = null

    init {
        // Registered once the object is built, so purchase updates come to this instance.
        client.setListener(this)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Completing a deferred that is already complete does nothing, so only the first update
        // after a launch is kept.
        flow?.complete(FlowResult(billingResult, purchases))
    }

    suspend fun queryDetails(productIds: List<String>, type: BillingType) =
        client.queryProductDetails(productIds, type.productType)

    suspend fun queryPurchases(type: BillingType) = client.queryPurchasesAsync(type.productType)

    suspend fun acknowledge(purchaseToken: String) = client.acknowledgePurchase(purchaseToken)

    suspend fun consume(purchaseToken: String) = client.consumePurchase(purchaseToken)

    suspend fun fetchPurchases(
        productDetails: ProductDetails,
        offerToken: String?,
        replaceSubscriptions: Boolean,
        userId: String?,
    ): FlowResult {
        // The deferred is stored before the launch, so an update that arrives while the flow is
        // still launching is not missed.
        val answer = CompletableDeferred<FlowResult>().also { flow = it }
        val params = BillingFlowParams(productDetails, offerToken, userId, replaceSubscriptions)
        // The launch runs on the main dispatcher, and this coroutine suspends until it returns.
        val launched = withContext(Dispatchers.Main) { client.launchBillingFlow(activity, params) }
        // A failed launch returns its own result at once, with no purchases, and does not wait for
        // the listener.
        if (launched.responseCode != BillingResponseCode.OK) return FlowResult(launched, null)
        // Waits with no timeout until onPurchasesUpdated completes the deferred.
        return answer.await()
    }
}
