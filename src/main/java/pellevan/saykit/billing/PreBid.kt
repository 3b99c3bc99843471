/*
 * Models pre-bid ad loading. A remote PreBidConfig maps each ad format to a PreBidItem of ad unit,
 * network, floors and limits, which PreBidRepository reads from the config in force. PreBidLoader
 * wraps one ad unit of an AdNetwork: it registers as the unit's listener, turns the network's load
 * callbacks into a suspended LoadResult, keeps the last loaded ad until the network invalidates
 * it, and broadcasts load and invalidation events on a shared flow. PreBidLoaderFactory builds
 * loaders for a network by name, and DependencyContainer bundles the logger, clock, config,
 * analytics and task launcher.
 */
package pellevan.saykit.billing

import adnetwork.AdNetwork
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

internal enum class AdFormat(val label: String, val code: String) {
    Interstitial("interstitial", "int"),
    Rewarded("rewarded", "rew"),
    Banner("banner", "ban"),
}

internal class ConfigValue<T>(val value: T)

internal class PreBidConstraints(val unitAware: ConfigValue<Boolean>? = null, val unitUnaware: ConfigValue<Boolean>? = null)

internal class PreBidItem(
    val adUnitId: String,
    val network: String,
    val floors: List<Float>? = null,
    val retryDelay: Long? = null,
    val bonusXFloor: ConfigValue<Boolean>? = null,
    val bonusLimit: Long? = null,
    val disabled: ConfigValue<Boolean>? = null,
    val constraints: PreBidConstraints? = null,
)

internal class AdTypeConfig(val preBidding: PreBidItem?)

internal class PreBidConfig(private val items: Map<AdFormat, PreBidItem> = emptyMap()) {
    /**
     * A format with no item gives a config whose preBidding is null.
     */
    fun forAdType(format: AdFormat) = AdTypeConfig(items[format])
}

/** The pre-bid part of the remote config in force. */
internal class PreBidRepository {
    /**
     * Reads the holder on every call, so a config swapped in later is seen by the next call.
     */
    fun config() = ConfigHolder.current.preBid
}

internal class AdInfo(val adUnitId: String)

internal class LoadedAd(val adInfo: AdInfo, val price: Double)

internal enum class AdRequestSource { PRE_BIDDING }

internal object AdRequestSources {
    /**
     * PRE_BIDDING becomes "pre_bidding"; Kotlin's lowercase does not depend on the locale.
     */
    fun code(source: AdRequestSource) = source.name.lowercase()
}

internal class AdLoadRequest(
    val source: AdRequestSource,
    val startTime: Duration,
    val floor: Float?,
    val floorIndex: Int?,
    val bonusXFloor: Boolean?,
    val bonusLimit: Long?,
)

internal class MediationType(val id: String)

internal class AdLoadError(val code: Int, val message: String?, val mediationType: MediationType) {
    val details get() = "code=$code message=$message mt=${mediationType.id}"
    fun isNoFill() = code == AdNetwork.NO_FILL
}

internal sealed class LoadResult

internal class LoadFailure(val error: AdLoadError) : LoadResult()

internal class LoadSuccess(val ad: LoadedAd) : LoadResult()

internal interface AdEvent

internal class AdLoadedEvent(val adUnitId: String) : AdEvent

internal class AdInvalidatedEvent(val adUnitId: String) : AdEvent

internal class AdShowOptions

internal class ShowRequest(val placement: String, val price: Double, val extra: String?)

internal class AdShower {
    fun createShowRequest(placement: String, price: Double, extra: String?) = ShowRequest(placement, price, extra)
}

/** One ad unit of one network: loads at a floor, holds the loaded ad until it is shown. */
internal class PreBidLoader(private val network: AdNetwork, val format: AdFormat, val adUnitId: String) : AdNetwork.Listener {
    /**
     * Holds up to 8 unread events and drops the oldest when full, so tryEmit never fails. With no
     * replay, events sent before a collector subscribes are lost.
     */
    private val mutableEvents = MutableSharedFlow<AdEvent>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<AdEvent> = mutableEvents

    @Volatile
    var loadedAd: LoadedAd? = null

    @Volatile
    private var pending: CompletableDeferred<LoadResult>? = null

    fun isReady() = loadedAd != null

    fun initialize() = network.register(adUnitId, this)

    suspend fun load(request: AdLoadRequest): LoadResult {
        // The deferred is stored before the network is asked, so a callback fired during load
        // itself still completes it.
        val answer = CompletableDeferred<LoadResult>().also { pending = it }
        // Only the floor reaches the network, converted to Double, and null means no floor.
        network.load(adUnitId, request.floor?.toDouble())
        // Suspends with no timeout until the network answers with a load or a failure.
        return answer.await()
    }

    /**
     * Only the placement reaches the network; the price, the extra value and the options are not
     * passed on.
     */
    fun show(request: ShowRequest, options: AdShowOptions) = network.show(adUnitId, request.placement)

    override fun onAdLoaded(adUnitId: String, price: Double) {
        val ad = LoadedAd(AdInfo(adUnitId), price)
        // The ad is stored before the event and the completion, so anyone woken by either already
        // sees isReady as true.
        loadedAd = ad
        mutableEvents.tryEmit(AdLoadedEvent(adUnitId))
        pending?.complete(LoadSuccess(ad))
    }

    override fun onAdFailed(adUnitId: String, code: Int, message: String) {
        // A failure leaves loadedAd as it is, and its mediation type is named after the network.
        pending?.complete(LoadFailure(AdLoadError(code, message, MediationType(network.name))))
    }

    override fun onAdInvalidated(adUnitId: String) {
        loadedAd = null
        mutableEvents.tryEmit(AdInvalidatedEvent(adUnitId))
    }
}

internal class PreBidLoaderFactory(private val networks: Map<String, AdNetwork>) {
    /**
     * An unknown network name throws NoSuchElementException.
     */
    fun forNetwork(name: String) = Creator(networks.getValue(name))

    class Creator(private val network: AdNetwork) {
        fun create(format: AdFormat, adUnitId: String) = PreBidLoader(network, format, adUnitId)
    }
}

internal interface AdLoaderDependencies {
    val logger: Logger
    val currentDuration: MonotonicClock
    val timeDiffer: TimeDiffer
    val preBidRepository: PreBidRepository
    val analytics: Analytics
    val adShower: AdShower
    val settings: Settings
    val loaderFactory: PreBidLoaderFactory

    /** Starts [block] at once, up to its first suspension, and lets it go on in the SDK's scope. */
    fun launchTask(block: suspend CoroutineScope.() -> Unit)
}

internal class DependencyContainer(
    override val logger: Logger,
    override val currentDuration: MonotonicClock,
    override val analytics: Analytics,
    override val settings: Settings,
    override val loaderFactory: PreBidLoaderFactory,
    private val scope: CoroutineScope,
) : AdLoaderDependencies {
    /**
     * Built on the same clock as currentDuration, so differences are measured on one time base.
     */
    override val timeDiffer = TimeDiffer(currentDuration)
    override val preBidRepository = PreBidRepository()
    override val adShower = AdShower()

    override fun launchTask(block: suspend CoroutineScope.() -> Unit) {
        scope.launch(start = CoroutineStart.UNDISPATCHED, block = block)
    }
}
