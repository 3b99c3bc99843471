package pellevan.saykit.billing

import com.android.billingclient.api.ProductDetails

class Price(val value: String?, val amountMicros: Long?, val currencyCode: String?)

/** A store product as the SDK keeps it: a subscription with its offers, or a one-time product. */
sealed class MappedProduct {
    abstract val id: String
    abstract val name: String
    abstract val description: String
    abstract val price: Price
    /** Whether the store holds a purchase of it; null when not asked. */
    var isPurchased: Boolean? = null
}

internal data class SubscriptionRecord(
    override val id: String,
    override val name: String,
    override val description: String,
    override val price: Price,
    val freeTrialPeriod: String?,
    val offers: List<SubscriptionOffer>,
) : MappedProduct()

internal data class SubscriptionOffer(
    val offerId: String?,
    val offerToken: String,
    val billingPeriod: String?,
    val price: Price,
    val isTrial: Boolean,
    val isDefault: Boolean,
) {
    val token: String get() = offerToken
}

internal data class OneTimeProductRecord(
    override val id: String,
    val kind: ProductKind?,
    override val name: String,
    override val description: String,
    override val price: Price,
) : MappedProduct()

private fun ProductDetails.PricingPhase.toPrice() = Price(formattedPrice, priceAmountMicros, priceCurrencyCode)

/**
 * Maps Play's product details. A subscription's price is its recurring (last) phase, an offer's is
 * its first phase, and a free first phase makes the offer a trial. Null when the details lack the
 * offers of their billing type.
 */
internal fun mapProduct(productDetails: ProductDetails, productKind: ProductKind?, billingType: BillingType): MappedProduct? {
    if (billingType == BillingType.InApp) {
        val offer = productDetails.oneTimePurchaseOfferDetails ?: return null
        val price = Price(offer.formattedPrice, offer.priceAmountMicros, offer.priceCurrencyCode)
        return OneTimeProductRecord(productDetails.productId, productKind, productDetails.name, productDetails.description, price)
    }
    val offerDetails = productDetails.subscriptionOfferDetails ?: return null
    val phases = offerDetails.flatMap { it.pricingPhases.pricingPhaseList }
    return SubscriptionRecord(
        id = productDetails.productId,
        name = productDetails.name,
        description = productDetails.description,
        price = offerDetails.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.toPrice() ?: Price(null, null, null),
        freeTrialPeriod = phases.firstOrNull { it.priceAmountMicros == 0L }?.billingPeriod,
        offers = offerDetails.map { offer ->
            val first = offer.pricingPhases.pricingPhaseList.first()
            SubscriptionOffer(
                offerId = offer.offerId,
                offerToken = offer.offerToken,
                billingPeriod = first.billingPeriod,
                price = first.toPrice(),
                isTrial = first.priceAmountMicros == 0L,
                isDefault = offer.offerId == null,
            )
        },
    )
}

internal data class ProductInfo(
    val type: ProductType?,
    val id: String,
    val marketName: String,
    val description: String,
    val price: String?,
    val priceAmountMicros: Long?,
    val priceCurrencyCode: String?,
    val freeTrialDuration: String?,
    val offers: List<ProductOffer>?,
    val isPurchased: Boolean,
) {
    data class ProductOffer(
        val offerId: String?,
        val offerToken: String,
        val billingPeriod: String?,
        val introPrice: String?,
        val introPriceAmountMicros: Long?,
        val introPriceCurrencyCode: String?,
        val eventCategory: String?,
    )
}

internal class ProductsResponse(val products: List<ProductInfo>?, val error: ErrorInfo?)

internal class ErrorInfo(val code: Int, val message: String?)

internal class BillingComponent(val dependencies: ServiceContainer)

/** The store's products for the game's ids, each marked with whether the store holds a purchase of it. */
internal class ProductRepository(private val store: GooglePlayStore) {
    suspend fun fetchProducts(products: List<ValidatedProduct>): ProductsResult {
        val mapped = mutableListOf<MappedProduct>()
        for ((kind, group) in products.groupBy { it.kind }) {
            val type = billingTypeOf(kind)
            val result = store.mapProducts(group.map { it.id }, type, kind)
            val found = result.data() ?: return result
            val purchases = store.purchases(type)
            found.forEach { record -> record.isPurchased = purchases.any { record.id in it.products } }
            mapped += found
        }
        return ProductsResult(mapped, null)
    }
}
