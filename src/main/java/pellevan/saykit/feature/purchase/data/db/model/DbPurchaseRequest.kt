package pellevan.saykit.feature.purchase.data.db.model

import kotlin.time.Duration
import pellevan.saykit.billing.ProductKind
import pellevan.saykit.billing.StoreType

/** The row of one purchase request, as it is first written. */
internal data class DbPurchaseRequest(
    val productId: String,
    val requestId: Duration,
    val storeType: StoreType,
    val kind: ProductKind,
    val purchaseToken: String?,
    val apiKey: String,
    val sessionId: String,
    val deviceId: String,
)
