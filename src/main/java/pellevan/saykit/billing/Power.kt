/*
 * Reports the device's power-save state: on each broadcast it receives, PowerSaveModeReceiver
 * reads PowerManager.isPowerSaveMode through the context its dependencies give and passes that
 * boolean to its listener.
 */
package pellevan.saykit.billing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

internal interface PowerMonitor

internal interface PowerDependencies {
    fun getContext(): Context
}

/** Hands the listener the current power-save flag on each broadcast. */
internal class PowerSaveModeReceiver(
    private val listener: (Any) -> Unit,
    private val handler: PowerDependencies,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The context comes from the handler; the broadcast's own context and intent are not read.
        listener((handler.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode)
    }
}

internal data class ThermalStatus(val code: Int, val status: String, val message: String)
