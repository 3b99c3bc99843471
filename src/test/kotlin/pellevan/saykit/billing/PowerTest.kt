/*
 * Checks PowerHandler's listeners against Robolectric's PowerManager shadow, idling the main
 * looper so that queued callbacks run. The power-save listener is expected to get the current flag
 * when it registers and again on each change broadcast. Thermal codes are expected to arrive as
 * statuses with a code, name and description.
 */
package pellevan.saykit.billing

import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerTest {
    @Test
    fun powerSaveListenerGetsTheFlagNowAndOnEachChange() {
        val kit = startSdk()
        val flags = mutableListOf<Any>()
        kit.powerHandler().registerPowerSaveListener { flags += it }
        shadowOf(kit.context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        kit.context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // false is the flag at registration, and true follows the broadcast.
        assertEquals(listOf<Any>(false, true), flags)
    }

    @Test
    fun thermalChangesReachTheListenerAsStatuses() {
        val kit = startSdk()
        val handler = kit.powerHandler()
        val statuses = mutableListOf<Any>()
        handler.registerThermalListener { statuses += it }
        shadowOf(kit.context.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        shadowOf(Looper.getMainLooper()).idle()
        // A code with no known name is sent straight through dispatchThermalStatus to check the
        // "unknown" fallback.
        PowerHandler.dispatchThermalStatus(handler, { statuses += it }, 42)
        assertEquals(
            listOf(ThermalStatus(2, "moderate", "Moderate throttling where UX is not largely impacted"), ThermalStatus(42, "unknown", "Unknown")),
            statuses.takeLast(2),
        )
    }
}
