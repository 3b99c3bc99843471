/*
 * Stand-in for the ad network behind a pre-bid loader: it fills a request whose floor its bid
 * meets and answers no fill otherwise, tells the unit's listener, and shows the ad it filled once.
 */
package adnetwork

class AdNetwork(val name: String, var bid: Double) {

    interface Listener {
        fun onAdLoaded(adUnitId: String, price: Double)
        fun onAdFailed(adUnitId: String, code: Int, message: String)
        fun onAdInvalidated(adUnitId: String)
    }

    private val listeners = HashMap<String, Listener>()
    private val filled = HashMap<String, Double>()
    /** Each ad shown, as "adUnitId:placement". */
    val shown = mutableListOf<String>()

    fun register(adUnitId: String, listener: Listener) {
        listeners[adUnitId] = listener
    }

    fun load(adUnitId: String, floor: Double?) {
        val listener = listeners.getValue(adUnitId)
        if (floor == null || bid >= floor) {
            filled[adUnitId] = bid
            listener.onAdLoaded(adUnitId, bid)
        } else {
            listener.onAdFailed(adUnitId, NO_FILL, "No fill for floor $floor")
        }
    }

    fun show(adUnitId: String, placement: String) {
        if (filled.remove(adUnitId) == null) return
        shown += "$adUnitId:$placement"
        listeners[adUnitId]?.onAdInvalidated(adUnitId)
    }

    companion object {
        const val NO_FILL = 204
    }
}
