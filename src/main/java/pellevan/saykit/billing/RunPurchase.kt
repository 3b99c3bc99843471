/*
 * Runs a Google Play purchase for one validated product. It prepares storage, then queries and
 * matches the product details, maps them and saves them. For subscriptions it resolves an offer
 * token, records a purchase request row and launches the purchase. After a user cancel it can
 * recover an interrupted, unacknowledged purchase. A found purchase is marked pending, checked for
 * state, tracked, finished and handed to validateAndBuild, which turns the storage validation
 * outcome into a FetchResult. Failures go through storage.fail, except canceled-code errors, which
 * are only logged and returned as FetchResult(error). Database and analytics work runs on the io
 * or default dispatcher via withContext.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

/**
 * Returns either a FetchResult or whatever storage.fail yields. Each failed step returns early
 * instead of throwing, so later steps can assume that earlier ones succeeded.
 */
internal suspend fun runPurchase(
    storage: PurchaseStorage,
    tag: String,
    product: ValidatedProduct,
    options: PurchaseOptions,
    operation: String,
    client: ClientInfo,
): Any {
    val services = storage.services

    services.logger().log(
        "GoogleBilling",
        tag,
        "request: id=${product.id} subscriptionOfferToken=${options.offerToken}",
    )

    // Preparation happens before any billing query or database write below.
    storage.prepare(PrepareMode.Default)

    // query product details
    val queryDescription = "$tag, query product ${product.id}"
    val (queryBillingResult, productDetailsList) = services.billingClient().queryDetails(
        listOf(product.id),
        billingTypeOf(product.kind),
    )

    // A non-OK details query never reaches the purchase flow, and an error with the Canceled code
    // bypasses storage.fail.
    if (queryBillingResult.responseCode != BillingResponseCode.OK) {
        val error = toBillingError(queryBillingResult, queryDescription)
        if (error.code == ErrorCode.Canceled) {
            services.logger().log("GoogleBilling", tag, "error=$error operation=$operation")
            return FetchResult(error)
        }
        return storage.fail(error, tag, operation)
    }

    // find matching ProductDetails
    val productDetails = productDetailsList?.firstOrNull { element ->
        val productId = element.productId
        if (productId == product.id) {
            val productType = when (billingTypeOf(product.kind)) {
                BillingType.InApp -> "inapp"
                BillingType.Subscription -> "subs"
            }
            element.productType == productType
        } else {
            false
        }
    }

    productDetails
        ?: return storage.fail(
            BillingError("Failed to find product ${product.id}"),
            tag,
            operation,
        )

    // map the ProductDetails
    val productKind = product.kind
    val mappedProduct = mapProduct(
        productDetails = productDetails,
        productKind = productKind,
        billingType = billingTypeOf(productKind),
    )
    mappedProduct
        ?: return storage.fail(
            BillingError("Failed to map product ${product.id}"),
            tag,
            operation,
        )

    // The mapped product is saved before offer resolution, so it stays stored even if no offer
    // token is found.
    services.dbHolder().let { db ->
        withContext(db.services.dispatchers().io.value) { db.saveProduct(mappedProduct) }
    }

    // resolve the offer token (subscriptions only)
    var resolvedOfferToken: String? = null
    // Token precedence is a non-empty option token, then the offer flagged isDefault, then the
    // first offer. For example, with an empty option and offers [A, B(default)], B's token is
    // used. In-app purchases keep a null token and skip this check.
    if (billingTypeOf(product.kind) == BillingType.Subscription) {
        val subscription = mappedProduct as? SubscriptionRecord
        val offerToken = options.offerToken
        if (!offerToken.isNullOrEmpty()) {
            resolvedOfferToken = offerToken
        } else if (subscription != null) {
            val defaultOffer = subscription.offers.firstOrNull { it.isDefault }
            val offer = defaultOffer ?: subscription.offers.firstOrNull()
            resolvedOfferToken = offer?.token
        }
        if (resolvedOfferToken == null) {
            return storage.fail(
                BillingError("Failed to find an offer with token=${options.offerToken}"),
                tag,
                operation,
            )
        }
    }

    // The same requestId links the inserted request to the later markPending or markFailed updates
    // for this attempt.
    val requestId = services.currentDuration.value

    val request = DbPurchaseRequest(
        mappedProduct.id,
        requestId,
        StoreType.Google,
        product.kind,
        null,
        client.apiKey,
        client.sessionId,
        client.deviceId,
    )
    services.dbHolder().let { db ->
        withContext(db.services.dispatchers().io.value) { db.insertRequest(request) }
    }

    // fetch purchase
    val replaceSubscriptions = options.restoreFlag()
    // The user id is sent only when the runtime flag is true, and a null flag counts as false.
    val userId = services.settings().userId
        .takeIf { services.config().runtime.purchase_uid_enabled.orFalse() }

    val fetchResult = services.billingClient().fetchPurchases(
        productDetails = productDetails,
        offerToken = resolvedOfferToken,
        replaceSubscriptions = replaceSubscriptions,
        userId = userId,
    )

    val billingResult = fetchResult.billingResult
    val purchaseList = fetchResult.purchases

    // Takes the first returned purchase whose products include this product id and ignores the
    // others.
    var purchase: Purchase? = purchaseList?.firstOrNull { p ->
        p.products.contains(product.id)
    }

    // look for an unacknowledged purchase of the product and recover it
    if (purchase == null && billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
        val queryFetch = services.billingClient().queryPurchases(billingTypeOf(product.kind))
        purchase = queryFetch.purchasesList.firstOrNull { purchaseData ->
            if (!purchaseData.isAcknowledged && purchaseData.products.contains(mappedProduct.id)) {
                val purchaseToken = purchaseData.purchaseToken
                val response = services.purchaseApi().let { api ->
                    withContext(api.services.dispatchers().io.value) { api.acknowledge(purchaseToken) }
                }
                response == null
            } else {
                false
            }
        }

        if (purchase != null) {
            services.logger().log("GoogleBilling", tag, "Interrupted purchase has been recovered")
        }
    }

    // On success the order is markPending, state check, analytics, finish, then validation. A
    // PENDING purchase returns a Pending error after markPending, without tracking or finishing.
    if (purchase != null) {
        // success flow
        val productId = product.id
        val purchaseToken = purchase.purchaseToken
        services.dbHolder().let { db ->
            withContext(db.services.dispatchers().io.value) {
                db.markPending(productId, requestId, purchaseToken)
            }
        }

        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            return storage.fail(
                BillingError(
                    code = ErrorCode.Pending,
                    message = null,
                ),
                tag,
                operation,
            )
        } else if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            val error = when (purchase.purchaseState) {
                Purchase.PurchaseState.UNSPECIFIED_STATE -> BillingError("Purchase state is unspecified")
                else -> BillingError("Purchase state is unknown")
            }
            return storage.fail(error, tag, operation)
        }

        services.analytics().trackPurchase(
            product = mappedProduct,
            purchase = purchase,
            apiKey = client.apiKey,
            sessionId = client.sessionId,
            deviceId = client.deviceId,
        )

        services.dbHolder().let { db ->
            withContext(db.services.dispatchers().io.value) { db.finish(purchaseToken) }
        }

        return validateAndBuild(storage, tag, operation, mappedProduct, purchase)
    }

    val failedProductId = product.id
    if (billingResult.responseCode != BillingResponseCode.ITEM_ALREADY_OWNED) {
        services.dbHolder().let { db ->
            withContext(db.services.dispatchers().io.value) { db.markFailed(failedProductId, requestId) }
        }
    }

    // A user cancel is reported to analytics on the default dispatcher before the error result is
    // built.
    if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
        services.analytics().let { analytics ->
            withContext(analytics.services.dispatchers().default.value) {
                analytics.reportCanceled(failedProductId)
            }
        }
    } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
        services.dbHolder().let { db ->
            withContext(db.services.dispatchers().io.value) { db.markFailed(failedProductId, requestId) }
        }
    }

    val fetchDescription = "$tag, flow result, ${product.id}"
    // When the launch result is OK but no matching purchase came back, the code falls through to
    // the generic "Failed to get purchase" failure.
    if (billingResult.responseCode != BillingResponseCode.OK) {
        val error = toBillingError(billingResult, fetchDescription)
        if (error.code == ErrorCode.Canceled) {
            services.logger().log("GoogleBilling", tag, "error=$error operation=$operation")
            return FetchResult(error)
        }
        return storage.fail(error, tag, operation)
    }

    return storage.fail(
        BillingError("Failed to get purchase"),
        tag,
        operation,
    )
}

/**
 * Maps the storage validation outcome to a result. A ValidationFailure fails with ValidationError
 * only when strict verification is enabled, and otherwise returns an unvalidated result. An
 * InvalidPurchaseResult fails with InvalidPurchase. A ValidPurchaseResult or null returns a
 * result. In every built result, originalTransactionId is null and the receipt is the purchase's
 * original JSON.
 */
internal suspend fun validateAndBuild(
    storage: PurchaseStorage,
    tag: String,
    operation: String,
    mappedProduct: MappedProduct,
    purchase: Purchase,
): Any {
    return when (val validation = storage.validate(purchase, mappedProduct)) {
        is ValidationFailure -> {
            if (storage.services.config().runtime.strict_verification_enabled.orFalse()) {
                // block on validation failure
                return failureResult(ErrorCode.ValidationError)
            }

            val purchaseData = PurchaseData(
                storeType = StoreType.Google,
                productId = mappedProduct.id,
                transactionId = purchase.orderId,
                originalTransactionId = null,
                transactionReceipt = purchase.originalJson,
                signature = purchase.signature,
                purchaseToken = purchase.purchaseToken,
            )
            val result = PurchaseResult(
                product = mappedProduct,
                purchaseData = purchaseData,
                validated = false,
            )
            FetchResult(result)
        }
        is InvalidPurchaseResult -> failureResult(ErrorCode.InvalidPurchase)
        is ValidPurchaseResult, null -> {
            // Only ValidPurchaseResult reaches here non-null, so a null validation produces
            // validated = false.
            val validated = validation != null
            val purchaseData = PurchaseData(
                storeType = StoreType.Google,
                productId = mappedProduct.id,
                transactionId = purchase.orderId,
                originalTransactionId = null,
                transactionReceipt = purchase.originalJson,
                signature = purchase.signature,
                purchaseToken = purchase.purchaseToken,
            )
            val result = PurchaseResult(
                product = mappedProduct,
                purchaseData = purchaseData,
                validated = validated,
            )
            FetchResult(result)
        }
    }
}
