/*
 * Checks the pre-bid adapter against an AdNetwork named "net" that bids 2.5, with floors 5, 2 and
 * 1. adapterFor starts a kit, sets ConfigHolder.current and initializes the adapter, and tracked
 * filters the "Analytics" log lines by event name. ConfigHolder.current is shared across the
 * process, so each test's config replaces the one before it.
 */
package pellevan.saykit.billing

import adnetwork.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreBidTest {
    private val network = AdNetwork("net", 2.5)

    private fun item(disabled: Boolean = false, constraints: PreBidConstraints? = null) =
        PreBidItem("unit-1", "net", listOf(5f, 2f, 1f), retryDelay = 10, disabled = ConfigValue(disabled), constraints = constraints)

    private fun adapterFor(item: PreBidItem): PreBidLoaderAdapter {
        val kit = startSdk(network = network)
        ConfigHolder.current = RemoteConfig(preBid = PreBidConfig(mapOf(AdFormat.Interstitial to item)))
        return kit.preBidAdapter(AdFormat.Interstitial).also { runOnWorker { it.initIfNeeded(item) } }
    }

    private fun tracked(name: String) = logs("Analytics").filter { it.startsWith("[$name]") }

    private fun awaitAvailable(adapter: PreBidLoaderAdapter): Boolean {
        val deadline = System.currentTimeMillis() + 5_000
        while (!adapter.isAvailable(false) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return adapter.isAvailable(false)
    }

    @Test
    fun loadReturnsTheAdOfTheFirstFloorTheNetworkMeets() {
        val adapter = adapterFor(item())
        // Floor 5 has no fill and yields one no-fill event at index 0; floor 2 is met, and the
        // ad's price is the network's bid of 2.5.
        assertEquals(2.5, runOnWorker { adapter.load() }!!.price, 0.0)
        val noFill = tracked("sk_external_no_fill").single()
        assertTrue(noFill.contains(""""ad_unit_id":"unit-1","code":204,"message":"No fill for floor 5.0","floor":5.0,"floor_index":0,"mt":"net""""))
        assertTrue(tracked("sk_external_ad_error").isEmpty())
        // Availability turns true asynchronously after the load, so it is polled for up to 5 s.
        assertTrue(awaitAvailable(adapter))
    }

    @Test
    fun loadGivesNothingWhenNoFloorFillsOrTheItemIsDisabled() {
        // A bid of 0.5 is below even the lowest floor of 1.
        network.bid = 0.5
        val adapter = adapterFor(item())
        // disable_no_fill_events suppresses the per-floor no-fill events, which leaves a single ad
        // error for the whole load.
        ConfigHolder.current = RemoteConfig(RuntimeConfig(disable_no_fill_events = true), PreBidConfig(mapOf(AdFormat.Interstitial to item())))
        assertNull(runOnWorker { adapter.load() })
        assertTrue(tracked("sk_external_ad_error").single().contains("adType=int source=pre_bidding"))
        assertTrue(tracked("sk_external_no_fill").isEmpty())

        network.bid = 9.0
        ConfigHolder.current = RemoteConfig(preBid = PreBidConfig(mapOf(AdFormat.Interstitial to item(disabled = true))))
        // A disabled item gives null even though a bid of 9 meets every floor.
        assertNull(runOnWorker { adapter.load() })
        // An adapter that initIfNeeded was never called on also loads nothing.
        val uninitialized = startSdk(network = network).preBidAdapter(AdFormat.Interstitial)
        assertNull(runOnWorker { uninitialized.load() })
    }

    @Test
    fun isAvailableFollowsTheConstraints() {
        val unitAwareOnly = adapterFor(item(constraints = PreBidConstraints(ConfigValue(true), ConfigValue(false))))
        // With these constraints the adapter reports itself available for true before any load,
        // while the plain item below reports false for both arguments.
        assertTrue(unitAwareOnly.isAvailable(true))
        val plain = adapterFor(item())
        assertFalse(plain.isAvailable(true))
        assertFalse(plain.isAvailable(false))
    }

    @Test
    fun showReachesTheNetworkOnlyForAReadyAd() {
        val adapter = adapterFor(item())
        val ad = runOnWorker { adapter.load() }!!
        runOnWorker { adapter.show(ad, "main_menu", AdShowOptions()) }
        assertEquals(listOf("unit-1:main_menu"), network.shown)
        // Showing the same ad a second time does not reach the network; it tracks the sk_error
        // below instead.
        runOnWorker { adapter.show(ad, "main_menu", AdShowOptions()) }
        assertEquals(1, network.shown.size)
        assertTrue(tracked("sk_error").single().contains("Can’t find actual pre bid interstitial loader for adUnit=unit-1"))
    }
}
