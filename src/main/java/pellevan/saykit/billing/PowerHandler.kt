/*
 * Reports device power-save mode and thermal status to caller-supplied listeners, each value
 * delivered as Any. The handler takes its context, logger, device info and platform info from the
 * service container, which it also delegates PowerDependencies to. Power-save registration first
 * pushes the current Boolean mode, then registers a broadcast receiver for mode changes. Thermal
 * registration on Q and later adds a PowerManager listener that routes each status code through
 * the companion mapper into a ThermalStatus. Older releases, or a failed registration, get a
 * single fixed ThermalStatus instead.
 */
package pellevan.saykit.billing

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager

internal class PowerHandler(
    private val delegate: ServiceContainer
) : PowerMonitor, PowerDependencies by delegate {

    /**
     * Looked up once at construction and shared by both registration methods; the cast assumes the
     * context returns a PowerManager for POWER_SERVICE.
     */
    private val powerManager = delegate
        .getContext()
        .getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * The listener is called synchronously with the current mode before the receiver is
     * registered, so the caller gets a first value even if the mode never changes.
     */
    fun registerPowerSaveListener(listener: (Any) -> Unit) {
        // initial state

        listener(powerManager.isPowerSaveMode)

        // power state change listener

        val powerSaveModeReceiver = PowerSaveModeReceiver(listener, this)
        // Only this one action is matched, so the receiver is given power-save toggles and no
        // other power broadcasts.
        val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)

        delegate
            .getContext()
            .registerReceiver(powerSaveModeReceiver, filter)
    }

    fun registerThermalListener(listener: (Any) -> Unit) {
        // initial state and listener init

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val thermalStatusListener = PowerManager.OnThermalStatusChangedListener { status ->
                dispatchThermalStatus(this, listener, status)
            }

            // Any Throwable from registration is logged, tracked as sk_exception with its message,
            // reported, and turned into an error status for the listener instead of propagating.
            try {
                powerManager.addThermalStatusListener(thermalStatusListener)
            } catch (e: Throwable) {
                delegate.getLogger().logError(thermalTag, e)

                delegate.getDeviceInfo().track(
                    type = "sk_exception",
                    source = thermalTag,
                    data = e.message
                )

                delegate.getPlatformInfo().reportException(e)

                listener(ThermalStatus(code = 0, status = "error", message = ""))
            }
        } else {
            // Below Q the thermal API is not touched; the listener gets exactly one unsupported
            // status and no later updates.
            listener(ThermalStatus(code = 0, status = "unsupported", message = ""))
        }
    }

    companion object {

        /**
         * Maps a raw PowerManager thermal code to a ThermalStatus and passes it to the callback.
         * For example, THERMAL_STATUS_SEVERE becomes status severe with its message, while any
         * code outside the seven listed constants becomes unknown and keeps the raw code.
         */
        fun dispatchThermalStatus(
            handler: PowerHandler,
            callback: (Any) -> Unit,
            code: Int
        ) {
            val status =
                when (code) {
                    PowerManager.THERMAL_STATUS_NONE -> ThermalStatus(
                        code = code,
                        status = "none",
                        message = "Not under throttling"
                    )
                    PowerManager.THERMAL_STATUS_LIGHT -> ThermalStatus(
                        code = code,
                        status = "light",
                        message = "Light throttling where UX is not impacted"
                    )
                    PowerManager.THERMAL_STATUS_MODERATE -> ThermalStatus(
                        code = code,
                        status = "moderate",
                        message = "Moderate throttling where UX is not largely impacted"
                    )
                    PowerManager.THERMAL_STATUS_SEVERE -> ThermalStatus(
                        code = code,
                        status = "severe",
                        message = "Severe throttling where UX is largely impacted"
                    )
                    PowerManager.THERMAL_STATUS_CRITICAL -> ThermalStatus(
                        code = code,
                        status = "critical",
                        message = "Platform has done everything to reduce power"
                    )
                    PowerManager.THERMAL_STATUS_EMERGENCY -> ThermalStatus(
                        code = code,
                        status = "emergency",
                        message = "Key components in platform are shutting down due to thermal condition. Device functionalities will be limited."
                    )
                    PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalStatus(
                        code = code,
                        status = "shutdown",
                        message = "Need shutdown immediately"
                    )
                    else -> ThermalStatus(code = code, status = "unknown", message = "Unknown")
                }

            callback(status)
        }

        /**
         * Serves as both the log tag and the tracking source for thermal registration failures.
         */
        private const val thermalTag = "[PowerHandler][initThermalState]"
    }
}
