/*
 * Manages pre-bid ad loaders for one ad format. initIfNeeded registers the first non-null item.
 * load re-reads the pre-bid config, registers that item's loader if it is new, and walks the
 * configured floors until one request succeeds. show hands a ready ad to the loader cached for its
 * ad unit. Each loader's events are collected in a launched task that updates the shared ready
 * flag and re-emits the event on events.
 */
package pellevan.saykit.billing

import com.google.gson.JsonObject

import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class PreBidLoaderAdapter(
    val placement: AdFormat,
    dependencies: DependencyContainer
) : AdLoaderDependencies by dependencies {

    /**
     * Item from the last registerLoader call; it is null when that item was disabled, which makes
     * load return null.
     */
    private var currentItem: PreBidItem? = null
    /**
     * Written by every loader's collector, so the latest AdLoaded or AdInvalidated event from any
     * loader decides the value.
     */
    private var ready: Boolean = false
    private var initialized = false
    /**
     * Keeps up to 8 events beyond what subscribers have taken; when full, the oldest is dropped,
     * so emit never suspends.
     */
    private val mutableEvents = MutableSharedFlow<AdEvent>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<AdEvent> = mutableEvents.asSharedFlow()
    private val loaders = ConcurrentHashMap<String, PreBidLoader>()

    /**
     * Start of the current load call; it is used as each request's start time and for the final
     * error's duration.
     */
    private var loadStartTime = Duration.ZERO

    suspend fun initIfNeeded(item: PreBidItem?) {
        logger.info("[AdPreBiddingLoaderAdapter][$placement][initIfNeeded] item=$item")
        if (item == null) return
        if (initialized) return
        initialized = true

        registerLoader(item)
    }

    /**
     * With no item or constraints, unitAware defaults to false and unitUnaware to true. A
     * unit-aware query against an item that is not unit-aware is false. Otherwise the result is
     * ready, except that unitUnaware=false returns true regardless of ready.
     */
    fun isAvailable(isUnitAware: Boolean): Boolean {
        val contextConstraints = currentItem?.constraints
        val unitAware = contextConstraints?.unitAware?.value ?: false
        val unitUnaware = contextConstraints?.unitUnaware?.value ?: true

        if (isUnitAware && !unitAware) return false

        return ready || !unitUnaware
    }

    suspend fun load(): LoadedAd? {
        if (!initialized) return null
        logger.info("[AdPreBiddingLoaderAdapter][$placement][load]")
        loadStartTime = currentDuration.value

        val item = preBidRepository.config().forAdType(placement).preBidding ?: return null
        registerLoader(item)

        // currentItem is null here if registerLoader found the refreshed item disabled.
        val loaderId = currentItem?.adUnitId ?: return null
        val loader = loaders.get(loaderId) ?: return null
        if (loader.isReady()) {
            logger.info("[AdPreBiddingLoaderAdapter][$placement][load] Ad is already loaded and ready in loader ${loader.adUnitId}. Skipping.")
            return loader.loadedAd
        }

        val floors = item.floors
        // No floors means a single attempt without a floor. For example, floors [2.0, 1.0] give
        // two attempts with floorIndex 0 and 1, and the second is marked last.
        val extendedFloors = if (floors == null) {
            listOf(null)
        } else {
            floors
        }

        extendedFloors.forEachIndexed { index, floor ->
            val isLast = index == extendedFloors.lastIndex
            val floorIndex = if (floor == null) null else index

            val retryDelay = item.retryDelay
            val bonusXFloor = item.bonusXFloor?.value
            val bonusLimit = item.bonusLimit
            val result = requestAd(loader, floor, floorIndex, isLast, retryDelay, bonusXFloor, bonusLimit)
            // The first success ends the walk; later floors are not tried.
            if (result != null) return result
        }

        return null
    }

    suspend fun show(ad: LoadedAd, placement: String, options: AdShowOptions) {
        val actualLoader = loaders.get(ad.adInfo.adUnitId)
        if (actualLoader == null || !actualLoader.isReady()) {
            logger.warn("[AdPreBiddingLoaderAdapter][${this.placement}][show] Ad is not ready, placement=$placement")
            analytics.track(name = "sk_error", data = "Can’t find actual pre bid ${this.placement.label} loader for adUnit=${ad.adInfo.adUnitId}")
            return
        }

        val opportunity = adShower.createShowRequest(placement, ad.price, null)
        actualLoader.show(opportunity, options)
    }

    /**
     * A failure always returns null. On the last attempt, it tracks an external error timed from
     * the start of load and does not delay. On earlier attempts, it may track a no-fill event
     * timed from this attempt's start, then waits delayMillis before the caller tries the next
     * floor.
     */
    private suspend fun requestAd(loader: PreBidLoader, floor: Float?, floorIndex: Int?,
                                  isLast: Boolean, delayMillis: Long?,
                                  bonusXFloor: Boolean?, bonusLimit: Long?): LoadedAd? {

        val request = AdLoadRequest(source = AdRequestSource.PRE_BIDDING, startTime = loadStartTime, floor = floor,
            floorIndex = floorIndex, bonusXFloor = bonusXFloor, bonusLimit = bonusLimit)

        val startDuration = currentDuration.value
        when (val result = loader.load(request)) {
            is LoadFailure -> {
                if (isLast) {
                    val diff = timeDiffer.getDiff(loadStartTime)
                    analytics.track(
                        name = "sk_external_ad_error",
                        duration = diff.inWholeSeconds.toInt(),
                        adType = placement.code,
                        source = AdRequestSources.code(AdRequestSource.PRE_BIDDING),
                        data = result.error.details
                    )
                    return null
                }
                if (result.error.isNoFill() && !isFlagSet(settings.config.runtime.disable_no_fill_events)) {
                    val adUnitId = loader.adUnitId
                    val diff = timeDiffer.getDiff(startDuration)
                    analytics.track(
                        name = "sk_external_no_fill",
                        duration = diff.inWholeSeconds.toInt(),
                        adType = placement.code,
                        source = AdRequestSources.code(AdRequestSource.PRE_BIDDING),
                        data = JsonObject().apply {
                            if (adUnitId != null) addProperty("ad_unit_id", adUnitId)
                            addProperty("code", result.error.code)
                            val message = result.error.message
                            if (message != null) {
                                addProperty("message", message)
                            }
                            if (floor != null) addProperty("floor", floor)
                            if (floorIndex != null) addProperty("floor_index", floorIndex)
                            addProperty("mt", result.error.mediationType.id)
                        }.toString()
                    )}

                if (delayMillis != null) {
                    delay(delayMillis)
                }
                return null
            }
            is LoadSuccess -> {
                return result.ad
            }
        }
    }

    /**
     * A disabled item clears currentItem. An item whose ad unit already has a loader only becomes
     * current, so each ad unit gets one loader and one event collector.
     */
    private suspend fun registerLoader(item: PreBidItem) {

        val cfg = item.disabled
        if (cfg != null && cfg.value) {
            logger.info("[AdPreBiddingLoaderAdapter][$placement] PreBidding loader was disabled by config.")
            currentItem = null
            return
        }

        currentItem = item

        if (loaders.containsKey(item.adUnitId)) return

        val loader = loaderFactory.forNetwork(item.network)
            .create(placement, item.adUnitId)

        loader.initialize()

        // Tracks the loader's readiness and forwards its events
        launchTask {
            loader.events.collect { event ->
                when (event) {
                    is AdLoadedEvent -> ready = true
                    is AdInvalidatedEvent -> ready = false
                    else -> Unit
                }
                mutableEvents.emit(event)
            }
        }

        // Cached only after initialization and the collector launch.
        loaders[item.adUnitId] = loader
    }

}
