/*
 * Defines the SDK's billing data: error codes tied to Play's response codes, store answers that
 * carry either a value or a BillingError, product kinds and their billing types, payment options,
 * purchase requests and records, and the results of purchase validation. FetchResult holds its
 * value as Any, so readers cast it or call error(), while ProductsResult keeps a product list and
 * an error side by side.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetails

/**
 * The SDK's error codes. Those that Play reports carry its response code; the rest are the SDK's
 * own.
 */
enum class ErrorCode(val playCode: Int? = null) {
    /**
     * Unknown also carries Play's generic ERROR, so toBillingError maps both ERROR and any
     * unmatched response code to it.
     */
    Unknown(BillingResponseCode.ERROR),
    /**
     * A code without a playCode can never match a Play response, so it arises only from the SDK's
     * own code.
     */
    ServiceDisabled,
    Canceled(BillingResponseCode.USER_CANCELED),
    ServiceTimeout(BillingResponseCode.SERVICE_TIMEOUT),
    FeatureNotSupported(BillingResponseCode.FEATURE_NOT_SUPPORTED),
    ServiceDisconnected(BillingResponseCode.SERVICE_DISCONNECTED),
    ServiceUnavailable(BillingResponseCode.SERVICE_UNAVAILABLE),
    BillingUnavailable(BillingResponseCode.BILLING_UNAVAILABLE),
    ItemUnavailable(BillingResponseCode.ITEM_UNAVAILABLE),
    DeveloperError(BillingResponseCode.DEVELOPER_ERROR),
    ItemNotOwned(BillingResponseCode.ITEM_NOT_OWNED),
    NetworkError(BillingResponseCode.NETWORK_ERROR),
    Redirect,
    ProductNotSupported,
    AlreadyBought(BillingResponseCode.ITEM_ALREADY_OWNED),
    SayPayUnavailable,
    Interrupted,
    Deferred,
    VerificationFailed,
    InvalidPurchase,
    Pending,
    ValidationError,
    InvalidParam;

    /**
     * The value is the ordinal, so Unknown is 0 and Canceled is 2; inserting or reordering entries
     * shifts the value of every later one.
     */
    val value: Int get() = ordinal
}

internal typealias BillingErrorCode = ErrorCode

data class BillingError(val code: ErrorCode, val message: String?) {
    /**
     * An error built from a message alone gets the code Unknown.
     */
    constructor(message: String) : this(ErrorCode.Unknown, message)
}

/** A store answer: a [BillingError] or the value asked for. */
data class FetchResult(val value: Any) {
    /**
     * Any value that is not a BillingError counts as success.
     */
    fun error(): BillingError? = value as? BillingError
}

fun errorResult(code: ErrorCode) = FetchResult(BillingError(code, null))

internal fun failureResult(code: ErrorCode) = errorResult(code)

class PurchaseOutcome(val result: FetchResult, val paymentMethod: PaymentMethod?) {
    // An error outcome has no payment method.
    constructor(error: BillingError) : this(FetchResult(error), null)
}

data class ProductsResult(val products: List<MappedProduct>?, val error: BillingError?) {
    fun data() = products
    fun error() = error
}

internal object ResultFactory {
    /**
     * A failure carries no products and an error without a message.
     */
    fun failure(code: ErrorCode) = ProductsResult(null, BillingError(code, null))
}

enum class ProductKind { Consumable, NonConsumable, Subscription }

enum class ProductType { Consumable, NonConsumable, Subscription }

enum class BillingType(val productType: String) { InApp(BillingClient.ProductType.INAPP), Subscription(BillingClient.ProductType.SUBS) }

/**
 * Every kind except Subscription, null included, maps to InApp, so Consumable and NonConsumable
 * are both queried as INAPP.
 */
fun billingTypeOf(kind: ProductKind?) =
    if (kind == ProductKind.Subscription) BillingType.Subscription else BillingType.InApp

enum class StoreType { Google }

enum class PaymentMethod { Platform, SayPay }

/** Where an offer is paid: Google and GoogleOffer are the platform's channels. */
enum class PaymentChannel { Google, SayPay, GoogleOffer }

enum class ConfirmChoice { Positive, Negative }

enum class PrepareMode { Default }

data class ValidatedProduct(val productId: String, val kind: ProductKind) {
    val id: String get() = productId
}

/** A product as the store offers it; the game's JSON gives only its id and type. */
class StoreProduct(
    private val productId: String?,
    private val productType: ProductType?,
    val details: ProductDetails,
) {
    /**
     * A null productId reads as an empty string here, while getProductId still returns null.
     */
    val id: String get() = productId.orEmpty()
    fun getProductId() = productId
    fun getProductType() = productType
    override fun toString() = "StoreProduct(id=$productId, title=${details.title})"
}

data class ProductPair(val product: StoreProduct, val offer: PaymentOption)

data class PaymentOption(
    val paymentMethod: PaymentMethod,
    val channel: PaymentChannel,
    val fullPrice: String? = null,
    val renewalPeriod: String? = null,
    val periodType: String? = null,
    val discountPercent: Int? = null,
)

data class ProductPurchase(
    val id: String,
    val kind: ProductKind,
    val title: String,
    val description: String,
    val paymentMethod: PaymentMethod,
    val fullPrice: String?,
    val renewalPeriod: String?,
    val periodType: String?,
    val discountPercent: Int?,
)

/** What the game asks of a purchase: a subscription's offer and whether it replaces the current one. */
data class PurchaseRequest(val offerToken: String? = null, val replaceSubscriptions: Boolean = false) {
    fun restoreFlag() = replaceSubscriptions
}

internal typealias PurchaseOptions = PurchaseRequest

data class ClientInfo(val apiKey: String, val sessionId: String, val deviceId: String)

/**
 * Aliases Play's own Purchase class, so the SDK's code and Play's callbacks share one type.
 */
typealias Purchase = com.android.billingclient.api.Purchase

typealias Token = String

data class PurchaseUpdate(val purchaseToken: String, val orderId: String?)

internal open class PurchaseData(
    val storeType: StoreType? = null,
    val productId: String? = null,
    val transactionId: String? = null,
    val originalTransactionId: String? = null,
    val transactionReceipt: String? = null,
    signature: String? = null,
    val purchaseToken: String? = null,
) {
    /**
     * The constructor's signature parameter is exposed only under this name.
     */
    val receiptSignature = signature
}

internal data class PurchaseResult(val product: MappedProduct, val purchaseData: PurchaseData, val validated: Boolean)

/** A purchase's validation; null stands for a purchase that was not validated. */
internal sealed class PurchaseValidation

internal data object ValidPurchaseResult : PurchaseValidation()

internal data object InvalidPurchaseResult : PurchaseValidation()

internal data class ValidationFailure(val reason: String) : PurchaseValidation()

internal class ParsedServerResponse

internal open class ServerResult
