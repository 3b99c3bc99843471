/*
 * Turns a JSON product request into a JSON ProductsResponse string. The input is parsed into
 * StoreProduct entries, and each is reduced to a ValidatedProduct with a trimmed id and a
 * ProductKind; only these reach the product repository. The repository's records are converted
 * back into ProductInfo, with subscription and one-time records handled separately, and the
 * result's error, if any, is placed beside them. Callers therefore receive a JSON string rather
 * than an exception for bad input.
 */
package pellevan.saykit.billing

import com.google.gson.reflect.TypeToken
import pellevan.shared.util.trimOrNullIfBlank

internal class ProductsJsonMapper(
    private val handler: BillingComponent,
    private val json: String?
) {

    suspend fun map(): String {
        // A null json, a Gson parse error or a null parse result all leave products null; parse
        // errors are also logged.
        val products = runCatching {
            val gson = handler.dependencies.getGson()
            json?.let {
                gson.fromJson<List<StoreProduct>?>(
                    it,
                    object : TypeToken<List<StoreProduct>>() {}.type
                )
            }
        }
            .onFailure {
                AppLogger.logError(
                    handler.dependencies.getLogger(),
                    "BillingRequestHandler",
                    "fetchProducts",
                    throwable = it
                )
            }
            .getOrNull()
            ?.mapNotNull {
                // a product that can't be read is skipped
                runCatching {
                    // A null or blank id throws here, and the enclosing runCatching drops that
                    // product. For example, an id of only spaces is skipped while the rest of the
                    // list is kept.
                    val productId = it.getProductId()?.trimOrNullIfBlank!!
                    val productType = it.getProductType()!!
                    // Maps the request's ProductType onto the repository's ProductKind one to one.
                    val type = when (productType) {
                        ProductType.Consumable -> ProductKind.Consumable
                        ProductType.NonConsumable -> ProductKind.NonConsumable
                        ProductType.Subscription -> ProductKind.Subscription
                    }
                    ValidatedProduct(productId, type)
                }.getOrNull()
            }

        // When no valid product remains, such as an empty list or entries all lacking an id, the
        // repository is not called and the response carries InvalidParam.
        val result = if (products.isNullOrEmpty()) {
            ResultFactory.failure(BillingErrorCode.InvalidParam)
        } else {
            handler.dependencies.getProductRepository().fetchProducts(products)
        }

        val gson = handler.dependencies.getGson()
        // Null data, as from the InvalidParam failure, yields a null product list in the response.
        val mappedProducts = result.data()
            ?.map {
                when (it) {
                    is SubscriptionRecord -> {
                        ProductInfo(
                            type = ProductType.Subscription,
                            id = it.id,
                            marketName = it.name,
                            description = it.description,
                            price = it.price.value,
                            priceAmountMicros = it.price.amountMicros,
                            priceCurrencyCode = it.price.currencyCode,
                            freeTrialDuration = it.freeTrialPeriod,
                            offers = it
                                .offers
                                .map { offer ->
                                    ProductInfo.ProductOffer(
                                        offerId = offer.offerId,
                                        offerToken = offer.offerToken,
                                        billingPeriod = offer.billingPeriod,
                                        introPrice = offer.price.value,
                                        introPriceAmountMicros = offer.price.amountMicros,
                                        introPriceCurrencyCode = offer.price.currencyCode,
                                        eventCategory = if (offer.isTrial) {
                                            "trial"
                                        } else {
                                            // Only offers flagged as trial get an event category;
                                            // all others leave it null.
                                            null
                                        }
                                    )
                                },
                            isPurchased = it.isPurchased ?: false,
                        )
                    }

                    is OneTimeProductRecord -> {
                        // One-time records map their kind back to ProductType, and a null kind
                        // gives a null type. They carry no trial duration or offers, and a null
                        // isPurchased becomes false, as in the subscription branch.
                        ProductInfo(
                            type = when (it.kind) {
                                ProductKind.Consumable -> {
                                    ProductType.Consumable
                                }

                                ProductKind.NonConsumable -> {
                                    ProductType.NonConsumable
                                }

                                ProductKind.Subscription -> {
                                    ProductType.Subscription
                                }

                                null -> null
                            },
                            id = it.id,
                            marketName = it.name,
                            description = it.description,
                            price = it.price.value,
                            priceAmountMicros = it.price.amountMicros,
                            priceCurrencyCode = it.price.currencyCode,
                            freeTrialDuration = null,
                            offers = null,
                            isPurchased = it.isPurchased == true,
                        )
                    }
                }
            }
        return gson.toJson(
            ProductsResponse(
                products = mappedProducts,
                error = when (val error = result.error()) {
                    // The error is written as its code value plus message; with no error the field
                    // stays null.
                    null -> null
                    else -> ErrorInfo(error.code.value, error.message)
                }
            )
        )
    }
}
