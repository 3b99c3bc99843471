/*
 * Runs the billing flow on top of injected store, SayPay, dialog and logging services, and turns
 * their results into FetchResult or ProductsResult values. Public calls return a ServiceDisabled
 * error while enabled is false, do the store work on the worker dispatcher, and log the outcome.
 * Store queries, purchase updates, confirms and consumes share one mutex so they run one at a
 * time. fetchProducts and startPurchase do not take that lock. A purchase goes startPurchase, then
 * makePurchase, which picks SayPay or the platform store, then handlePurchaseResult, which may
 * offer a platform retry and then shows the result dialog.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import pellevan.saykit.R
import pellevan.shared.util.emptyString

/**
 * Is both the Billing implementation and a BillingDependencies view of its own constructor
 * services, so it can be passed on wherever those services are expected.
 */
class BillingManager(
    dependencies: BillingServices,
) : Billing, BillingDependencies {

    /**
     * The constructor dependencies are kept as BillingDependencies, and every overridden service
     * getter reads through it.
     */
    val services: BillingDependencies = dependencies

    /**
     * Defaults to false, so the gated calls return ServiceDisabled until a caller sets it.
     * handlePurchaseUpdate and consumePurchase are not gated.
     */
    var enabled = false
    /**
     * Written only by updateState.
     */
    var restored = false
    var flowStarted = false
    /**
     * Read by makePurchase to allow or reject SayPay, and to decide whether SayPay is tried before
     * the platform store.
     */
    var sayPayEnabled = false
    /**
     * A no-op by default. reportNonConfirmedPurchases runs it on the main dispatcher.
     */
    var onClear: () -> Unit = {}
    /**
     * A kotlinx Mutex is not reentrant, so a method that holds it must not call another locking
     * method of this class, or it will suspend forever.
     */
    val mutex = Mutex()
    /**
     * The only write here is the reset to false in updateState when clear is true.
     */
    val busyState = MutableStateFlow(false)

    override val appScope: CoroutineScope get() = services.appScope
    override val purchaseTracker: PurchaseTracker get() = services.purchaseTracker
    override val storage: Storage get() = services.storage
    override val network: Network get() = services.network
    override val dialogs: Dialogs get() = services.dialogs
    override val platformStore: PlatformStore get() = services.platformStore
    override val settings: Settings get() = services.settings
    override val sayPay: SayPay get() = services.sayPay
    override val logger: Logger get() = services.logger

    /**
     * Logs the event, then launches onClear on the main dispatcher in services.scope and returns
     * without waiting for it.
     */
    fun reportNonConfirmedPurchases() {
        services.logger.log("BillingManager", "onNonConfirmedPurchasesFound", null)
        services.scope.launch(services.dispatchers.main) {
            onClear()
        }
    }

    override val dispatchers: AppDispatchers get() = services.dispatchers
    override val remoteConfig: RemoteConfig get() = services.remoteConfig
    override val session: Session get() = services.session
    override val analytics: Analytics get() = services.analytics
    override val scope: CoroutineScope get() = services.scope
    override val environment: Environment get() = services.environment

    /**
     * Both fields are written on the worker dispatcher. busyState is only reset, never set to
     * true, by this method.
     */
    suspend fun updateState(clear: Boolean, restore: Boolean) {
        withContext(services.dispatchers.worker) {
            restored = restore
            if (clear) busyState.value = false
        }
    }

    /**
     * The Google and GoogleOffer channels both map to Platform and SayPay maps to SayPay, so adding
     * a channel needs a branch here.
     */
    fun ValidatedProduct.toProductPurchase(details: ProductPair): ProductPurchase {
        val storeProduct = details.product
        val paymentOption = details.offer
        // The id and texts come from the store product, kind comes from the receiver, and the
        // price and period fields come from the chosen offer.
        return ProductPurchase(
            id = storeProduct.id,
            kind = kind,
            title = storeProduct.details.title,
            description = storeProduct.details.description,
            paymentMethod = when (paymentOption.channel) {
                PaymentChannel.Google -> PaymentMethod.Platform
                PaymentChannel.SayPay -> PaymentMethod.SayPay
                PaymentChannel.GoogleOffer -> PaymentMethod.Platform
            },
            fullPrice = paymentOption.fullPrice,
            renewalPeriod = paymentOption.renewalPeriod,
            periodType = paymentOption.periodType,
            discountPercent = paymentOption.discountPercent,
        )
    }

    /**
     * The disabled check comes before mutex.lock(), so a disabled service returns without waiting
     * for the lock. The finally block releases the lock even if the store call throws.
     */
    suspend fun getNonConfirmedProducts(): ProductsResult {
        if (!enabled) return ProductsResult(null, BillingError(ErrorCode.ServiceDisabled, null))
        mutex.lock()
        try {
            val result = withContext(services.dispatchers.worker) {
                services.platformStore.getNonConfirmedProducts()
            }
            withContext(services.dispatchers.worker) {
                services.logger.log("BillingManager", "getNonConfirmedProducts", result.toString())
            }
            return result
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Serialized with the other locked store calls, so an update cannot interleave with a confirm
     * or consume.
     */
    suspend fun handlePurchaseUpdate(update: PurchaseUpdate) {
        mutex.lock()
        try {
            withContext(services.dispatchers.worker) {
                services.platformStore.handlePurchaseUpdate(update)
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Takes no lock, so it can run while a locked call is in progress. Only the error text, or
     * null, is logged.
     */
    suspend fun fetchProducts(products: List<ValidatedProduct>): FetchResult {
        if (!enabled) return errorResult(ErrorCode.ServiceDisabled)
        val result = withContext(services.dispatchers.worker) {
            services.platformStore.fetchProducts(products)
        }
        withContext(services.dispatchers.worker) {
            services.logger.log("BillingManager", "fetchProducts", result.error()?.toString())
        }
        return result
    }

    suspend fun getConfirmedProducts(): ProductsResult {
        if (!enabled) return ProductsResult(null, BillingError(ErrorCode.ServiceDisabled, null))
        mutex.lock()
        try {
            val result = withContext(services.dispatchers.worker) {
                services.platformStore.getConfirmedProducts()
            }
            withContext(services.dispatchers.worker) {
                services.logger.log("BillingManager", "getConfirmedProducts", result.toString())
            }
            return result
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Purchase and result handling run in one worker block. The result dialogs are shown from
     * there, and handlePurchaseResult may wait there for the user's choice.
     */
    suspend fun startPurchase(
        product: ValidatedProduct,
        paymentOption: PaymentOption,
        purchase: PurchaseRequest,
    ): FetchResult {
        if (!enabled) return errorResult(ErrorCode.ServiceDisabled)
        val result = withContext(services.dispatchers.worker) {
            val outcome = makePurchase(product, paymentOption, purchase)
            handlePurchaseResult(product, outcome, paymentOption, purchase)
        }
        withContext(services.dispatchers.worker) {
            services.logger.log("BillingManager", "purchase", result.error()?.toString())
        }
        return result
    }

    /**
     * Example: with sayPayEnabled true and a Platform option, the SayPay branch is skipped because
     * the method equals Platform. result stays null and the platform store buys. With a SayPay
     * option, SayPay is used and there is no fallback.
     */
    suspend fun makePurchase(
        product: ValidatedProduct,
        paymentOption: PaymentOption,
        purchase: PurchaseRequest,
    ): PurchaseOutcome {
        // Rejects an explicit SayPay request when SayPay is off, before any store call is made.
        if (!sayPayEnabled && paymentOption.paymentMethod == PaymentMethod.SayPay) {
            val error = BillingError(ErrorCode.ServiceDisabled, null)
            services.logger.logError("BillingManager", "makePurchase", "SayPay is disabled")
            services.purchaseTracker.trackError(error, "SayPay is disabled", "purchase")
            return PurchaseOutcome(error)
        }

        var method = PaymentMethod.Platform
        var result: FetchResult? = null
        if (sayPayEnabled && paymentOption.paymentMethod != method) {
            // A missing account id is passed on as emptyString.
            val accountId = services.platformStore.getAccountId() ?: emptyString
            val startResult = services.platformStore.fetchProducts(listOf(product))
            val products = startResult.value
            // A lookup error ends the purchase with that error, and no platform fallback is tried.
            if (products is BillingError) return PurchaseOutcome(products)

            // The lookup result is treated as a list of StoreProduct, and the entry whose id
            // equals productId is chosen.
            val productDetails = (products as Iterable<*>)
                .firstOrNull { (it as StoreProduct).id == product.productId } as StoreProduct?
            if (productDetails == null) {
                val err = BillingError("Failed to find product")
                services.logger.log("BillingManager", "makePurchase", "Failed to find product " + product.productId)
                services.purchaseTracker.trackError(err, "fetchProducts", "purchase")
                return PurchaseOutcome(err)
            }

            method = PaymentMethod.SayPay
            val isSayPay = paymentOption.paymentMethod == method
            result = services.sayPay.purchase(productDetails, accountId, isSayPay, purchase)
        }

        // Falls back to the platform store unless SayPay was requested explicitly
        if (paymentOption.paymentMethod != PaymentMethod.SayPay) {
            // Example: SayPay returns Redirect for a non-SayPay option. The platform store is then
            // asked to buy, and method is switched back to Platform. Any other SayPay error is
            // returned as it is.
            val code = result?.error()?.code
            if (result == null ||
                code == ErrorCode.Redirect ||
                code == ErrorCode.ProductNotSupported ||
                code == ErrorCode.ServiceDisabled ||
                code == ErrorCode.SayPayUnavailable
            ) {
                method = PaymentMethod.Platform
                result = services.platformStore.purchase(product, paymentOption, purchase)
            }
        }

        // result cannot be null here. A SayPay option reaches this line only with sayPayEnabled
        // true, so the SayPay branch set it. Any other option either got a SayPay result or was
        // sent to the platform store.
        return PurchaseOutcome(result!!, method)
    }

    /**
     * Returns the final purchase result after any retry, mapped to ProductPurchase on success.
     */
    suspend fun handlePurchaseResult(
        product: ValidatedProduct,
        purchaseOutcome: PurchaseOutcome,
        paymentOption: PaymentOption,
        purchase: PurchaseRequest,
    ): FetchResult {
        var retryOutcome: PurchaseOutcome? = null
        var declined = false
        // The retry offer needs three things: an error, a purchase attempted through SayPay, and
        // the saypay_fail_popup flag switched on.
        if (purchaseOutcome.result.value is BillingError &&
            purchaseOutcome.paymentMethod == PaymentMethod.SayPay &&
            isOn(ConfigHolder.current.runtime.saypay_fail_popup)
        ) {
            val error = purchaseOutcome.result.error()
            if (error != null) {
                val code = error.code
                // A canceled, already bought or pending purchase gets no retry offer
                if (code != ErrorCode.Canceled && code != ErrorCode.AlreadyBought && code != ErrorCode.Pending) {
                    services.purchaseTracker.trackFailPopupShown(product.productId)
                    val confirmChoice = services.dialogs.show(
                        R.string.sk_payments_purchase_failed_with_offer_title,
                        R.string.sk_payments_purchase_failed_with_offer_message_gp,
                        R.string.sk_payments_purchase_failed_with_offer_positive,
                        R.string.sk_payments_purchase_failed_with_offer_negative,
                    )
                    services.purchaseTracker.trackFailPopupChoice(confirmChoice, product.productId)
                    // A declined offer keeps the SayPay error as the result but suppresses the
                    // result dialog below.
                    if (confirmChoice != ConfirmChoice.Positive) {
                        declined = true
                    } else {
                        val platformOption = paymentOption.copy(paymentMethod = PaymentMethod.Platform)
                        // The copied option has method Platform, so makePurchase skips SayPay and
                        // goes straight to the platform store.
                        retryOutcome = makePurchase(product, platformOption, purchase)
                    }
                }
            }
        }

        // A retry's result replaces the original SayPay result.
        val value = (retryOutcome ?: purchaseOutcome).result.value
        val result = if (value !is BillingError) {
            // A successful value is expected to be a ProductPair and is mapped with the offer
            // used.
            FetchResult(product.toProductPurchase(value as ProductPair))
        } else {
            FetchResult(value)
        }

        if (!declined) {
            val dialogs = services.dialogs
            if (result.value !is BillingError) {
                dialogs.showInfo(
                    R.string.sk_payments_purchase_success_title,
                    R.string.sk_payments_purchase_success_message,
                    R.string.sk_payments_purchase_success_action,
                )
            } else {
                when (result.error()?.code) {
                    // No dialog is shown for these two codes.
                    ErrorCode.Redirect, ErrorCode.ProductNotSupported -> {}
                    ErrorCode.Interrupted -> {
                        dialogs.show(
                            R.string.sk_payments_purchase_interrupted_title,
                            R.string.sk_payments_purchase_interrupted_message,
                            R.string.sk_payments_purchase_failed_action,
                        )
                    }
                    ErrorCode.AlreadyBought -> {
                        dialogs.show(
                            R.string.sk_payments_purchase_already_bought_title,
                            R.string.sk_payments_purchase_already_bought_message,
                            R.string.sk_payments_purchase_failed_action,
                        )
                    }
                    ErrorCode.Pending, ErrorCode.Deferred -> {
                        dialogs.show(
                            R.string.sk_payments_purchase_pending_title,
                            R.string.sk_payments_purchase_pending_message,
                            R.string.sk_payments_purchase_pending_action,
                        )
                    }
                    ErrorCode.VerificationFailed, ErrorCode.InvalidPurchase -> {
                        dialogs.show(
                            R.string.sk_payments_purchase_verification_failed_title,
                            R.string.sk_payments_purchase_verification_failed_message,
                            R.string.sk_payments_purchase_pending_action,
                        )
                    }
                    else -> {
                        dialogs.show(
                            R.string.sk_payments_purchase_failed_title,
                            R.string.sk_payments_purchase_failed_message,
                            R.string.sk_payments_purchase_failed_action,
                        )
                    }
                }
            }
        }

        return result
    }

    /**
     * Unlike the other locked calls, it logs inside the same worker block, so the log is written
     * while the lock is still held.
     */
    suspend fun confirmPurchase(product: ProductPurchase): FetchResult {
        if (!enabled) return errorResult(ErrorCode.ServiceDisabled)
        mutex.lock()
        try {
            return withContext(services.dispatchers.worker) {
                val result = services.platformStore.confirmPurchase(product)
                services.logger.log("BillingManager", "confirmPurchase", result.error()?.toString())
                result
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Not gated by enabled, so it reaches the store even while the service is disabled.
     */
    suspend fun consumePurchase(purchase: Purchase, signature: Token) {
        mutex.lock()
        try {
            withContext(services.dispatchers.worker) {
                services.platformStore.consumePurchase(purchase, signature)
            }
        } finally {
            mutex.unlock()
        }
    }
}
