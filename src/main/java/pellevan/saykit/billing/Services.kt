/*
 * Declares the interfaces that billing code depends on, including the store, SayPay, dialogs,
 * tracker and dispatchers, plus the containers that hand out their implementations.
 * BillingServices bundles what SayKit passes in. ServiceContainer holds the store-side and
 * power-side services, with two lateinit parts filled after it is built. PurchaseServices owns the
 * purchase repository, API client and analytics, each built with a reference back to it. Settings,
 * BillingServices and PurchaseServices read ConfigHolder.current at every access instead of
 * keeping a copy, so a replaced config is seen at once.
 */
package pellevan.saykit.billing

import android.content.Context
import com.google.gson.Gson
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

interface Billing

/** The services a billing part works with. */
interface BillingDependencies {
    val appScope: CoroutineScope
    val purchaseTracker: PurchaseTracker
    val storage: Storage
    val network: Network
    val dialogs: Dialogs
    val platformStore: PlatformStore
    val settings: Settings
    val sayPay: SayPay
    val logger: Logger
    val dispatchers: AppDispatchers
    val remoteConfig: RemoteConfig
    val session: Session
    val analytics: Analytics
    val scope: CoroutineScope
    val environment: Environment
}

interface PurchaseTracker {
    fun trackError(error: BillingError, message: String, method: String)

    fun trackFailPopupShown(productId: String)

    fun trackFailPopupChoice(choice: ConfirmChoice, productId: String)
}

/** The store that sells the products and keeps their purchases. */
interface PlatformStore {
    suspend fun fetchProducts(products: List<ValidatedProduct>): FetchResult

    /**
     * Together with getNonConfirmedProducts this splits the store's owned purchases by whether
     * they are acknowledged, as the tests check.
     */
    suspend fun getConfirmedProducts(): ProductsResult

    suspend fun getNonConfirmedProducts(): ProductsResult

    /**
     * Returns null when the store has no account id to give.
     */
    fun getAccountId(): String?

    suspend fun purchase(product: ValidatedProduct, paymentOption: PaymentOption, purchase: PurchaseRequest): FetchResult

    suspend fun confirmPurchase(product: ProductPurchase): FetchResult

    suspend fun consumePurchase(purchase: Purchase, signature: Token)

    suspend fun handlePurchaseUpdate(update: PurchaseUpdate)
}

interface SayPay {
    fun purchase(product: StoreProduct, accountId: String, isSayPay: Boolean, purchase: PurchaseRequest): FetchResult
}

class Storage

class Network

class Session

class Environment

interface Dialogs {
    /** Shows a two-button dialog and waits for the user's choice. */
    suspend fun show(title: Int, message: Int, positive: Int, negative: Int): ConfirmChoice

    /**
     * The three-argument show waits for no choice and returns nothing.
     */
    suspend fun show(title: Int, message: Int, action: Int)

    suspend fun showInfo(title: Int, message: Int, action: Int)
}

interface AppDispatchers {
    val main: CoroutineDispatcher
    val worker: CoroutineDispatcher
    val background: CoroutineDispatcher
}

internal class AppDispatchersImpl : AppDispatchers {
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val worker: CoroutineDispatcher = Dispatchers.Default
    val io: CoroutineDispatcher = Dispatchers.IO
    /**
     * Computed on each read, and it always returns the same Dispatchers.IO as io.
     */
    override val background get() = io
}

/** Dispatchers made on first use. */
internal class LazyDispatchers {
    /**
     * Holds Lazy wrappers, so callers read .value, and each dispatcher is fetched the first time
     * it is read.
     */
    val io = lazy { Dispatchers.IO }
    val default = lazy { Dispatchers.Default }
}

/** Monotonic time since an arbitrary start. */
internal class MonotonicClock {
    /**
     * Built on System.nanoTime, so only differences between two readings mean anything; it is not
     * wall-clock time.
     */
    val value: Duration get() = System.nanoTime().nanoseconds
}

internal class TimeDiffer(private val clock: MonotonicClock) {
    /**
     * For example, with start at 2 s and the clock at 5 s, the result is 3 s.
     */
    fun getDiff(start: Duration) = clock.value - start
}

class Settings(val userId: String?, val client: ClientInfo) {
    /**
     * This is a getter, so every read sees whatever config ConfigHolder holds at that moment.
     */
    val config: RemoteConfig get() = ConfigHolder.current
}

class BillingServices internal constructor(
    override val scope: CoroutineScope,
    override val purchaseTracker: PurchaseTracker,
    override val dialogs: Dialogs,
    override val platformStore: PlatformStore,
    override val settings: Settings,
    override val sayPay: SayPay,
    override val logger: Logger,
    override val dispatchers: AppDispatchers,
    override val analytics: Analytics,
) : BillingDependencies {
    /**
     * appScope and scope are the same object.
     */
    override val appScope get() = scope
    /**
     * A new Storage, Network, Session and Environment is made for each BillingServices.
     */
    override val storage = Storage()
    override val network = Network()
    override val session = Session()
    override val environment = Environment()
    override val remoteConfig get() = ConfigHolder.current
}

/** The services of the store, its lambdas, the power handler and the trackers. */
internal class ServiceContainer(
    private val context: Context,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val dispatchers: AppDispatchersImpl,
    database: PurchaseDatabase,
) : PowerDependencies {
    private val gson = Gson()
    private val deviceInfo = DeviceInfo(logger)
    private val platformInfo = PlatformInfo(logger)
    /**
     * Passes this while the container is still being built; PurchaseCache only stores the
     * reference.
     */
    private val purchaseCache = PurchaseCache(this)
    private val purchaseValidationDao = PurchaseValidationDao(database)
    /**
     * Both fields are set by SayKit's init, and their getters throw until then.
     */
    lateinit var repository: ProductRepository
    lateinit var liveUpdates: LiveUpdatesManager

    override fun getContext() = context
    fun getLogger() = logger
    fun getScope() = scope
    fun getDispatchers() = dispatchers
    fun getGson() = gson
    fun getDeviceInfo() = deviceInfo
    fun getPlatformInfo() = platformInfo
    fun getPurchaseCache() = purchaseCache
    fun getPurchaseValidationDao() = purchaseValidationDao
    fun getProductRepository() = repository
    fun getLiveUpdatesManager() = liveUpdates
}

/** The services of a purchase. */
internal class PurchaseServices(
    private val logger: Logger,
    private val billingClient: PlayBillingClient,
    private val settings: Settings,
    database: PurchaseDatabase,
    tracking: TrackingServiceHolder,
    events: Analytics,
    val currentDuration: MonotonicClock,
) {
    private val dispatchers = LazyDispatchers()
    /**
     * Built with this during construction, when purchaseApi and analytics are still null;
     * PurchaseRepository only stores the reference, which keeps this order workable.
     */
    private val dbHolder = PurchaseRepository(this, database)
    private val purchaseApi = PurchaseApiClient(this)
    private val analytics = PurchaseAnalytics(this, tracking, events)

    fun logger() = logger
    fun billingClient() = billingClient
    fun dbHolder() = dbHolder
    fun purchaseApi() = purchaseApi
    fun analytics() = analytics
    fun settings() = settings
    /**
     * The config is read again on every call.
     */
    fun config() = ConfigHolder.current
    fun dispatchers() = dispatchers
}
