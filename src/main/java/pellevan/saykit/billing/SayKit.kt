/*
 * Builds the whole SDK from an Activity, a Play BillingClient, an ad network and an HTTP client,
 * with each property built from the ones above it. It first creates the logger, a supervised
 * coroutine scope, the purchase database and the service container. It then builds the purchase
 * services, the Play store, the billing services with their managers, and the pre-bid ad
 * container. init then fills the container's two lateinit parts and ServiceLocator's trackers, so
 * these can be read only once construction has finished.
 */
package pellevan.saykit.billing

import adnetwork.AdNetwork
import android.app.Activity
import android.provider.Settings.Secure
import com.android.billingclient.api.BillingClient
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import pellevan.saypay.SayPayService
import pellevan.shared.util.emptyString

/** The SDK's start: makes its parts from what the app hands in and joins them. */
internal class SayKit(
    activity: Activity,
    billingClient: BillingClient,
    adNetwork: AdNetwork,
    httpClient: OkHttpClient = OkHttpClient(),
    userId: String? = null,
) {
    /**
     * The application context is used so that long-lived parts hold no reference to the Activity;
     * !! throws if it is null.
     */
    val context = activity.applicationContext!!
    val logger = Logger()
    /**
     * With SupervisorJob, one failed child coroutine does not cancel its siblings, and the handler
     * logs failures that no one catches.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t -> logger.logError("SayKit", t) })
    val database = PurchaseDatabase(context)
    val container = ServiceContainer(context, logger, scope, AppDispatchersImpl(), database)
    val analytics = Analytics(logger)
    val clock = MonotonicClock()
    val settings = Settings(
        userId,
        ClientInfo(
            apiKey = context.packageName,
            sessionId = UUID.randomUUID().toString(),
            deviceId = Secure.getString(context.contentResolver, Secure.ANDROID_ID) ?: emptyString,
        ),
    )
    val purchaseServices = PurchaseServices(
        logger, PlayBillingClient(billingClient, activity), settings, database, TrackingServiceHolder(container), analytics, clock,
    )
    val store = GooglePlayStore(container, purchaseServices)
    val services = BillingServices(
        scope, PurchaseTrackerImpl(analytics), DialogsImpl(activity), store, settings, SayPayImpl(SayPayService()),
        logger, container.getDispatchers(), analytics,
    )
    val billing = BillingManager(services)
    val liveRequests = LiveRequestsManager(services, httpClient)
    val liveUpdates = LiveUpdatesManager(container, liveRequests)
    /**
     * The ad networks are keyed by name for the pre-bid loader factory, and only the one network
     * passed in is registered.
     */
    val ads = DependencyContainer(logger, clock, analytics, settings, PreBidLoaderFactory(mapOf(adNetwork.name to adNetwork)), scope)

    /**
     * This runs after every property initializer above, so the container exists;
     * getProductRepository and getLiveUpdatesManager throw if they are called before these lines.
     */
    init {
        container.repository = ProductRepository(store)
        container.liveUpdates = liveUpdates
        ServiceLocator.firebaseTracker = FirebaseTracker(FirebaseAnalytics.getInstance(context))
        ServiceLocator.facebookLogger = AppEventsLogger.newLogger(context)
    }

    /**
     * Each call makes a new BillingComponent, and all of them share the one container.
     */
    fun billingComponent() = BillingComponent(container)

    fun powerHandler() = PowerHandler(container)

    fun preBidAdapter(format: AdFormat) = PreBidLoaderAdapter(format, ads)
}
