/*
 * Holds the server's runtime flags and pre-bid settings in one RemoteConfig, published through a
 * holder that other code reads, with helpers that count a null flag as off: an Int flag is on only
 * when it is 1, a Boolean flag only when true.
 */
package pellevan.saykit.billing

/** The server's runtime flags; every one is off until the config says otherwise. */
data class RuntimeConfig(
    val saypay_fail_popup: Int? = null,
    val purchase_uid_enabled: Boolean? = null,
    val strict_verification_enabled: Boolean? = null,
    val disable_no_fill_events: Boolean? = null,
    val disable_fb_purchase_manager: Int? = null,
    val fb_purchase_iap_revenue: Int? = null,
)

class RemoteConfig internal constructor(
    val runtime: RuntimeConfig = RuntimeConfig(),
    internal val preBid: PreBidConfig = PreBidConfig(),
)

/** Holds the remote config in force. */
internal object ConfigHolder {
    /**
     * Volatile, so a config replaced on one thread is seen by readers on other threads.
     */
    @Volatile
    var current = RemoteConfig()

    fun get() = current
}

internal typealias RemoteConfigHolder = ConfigHolder

internal fun isOn(flag: Int?) = flag == 1

internal fun Boolean?.orFalse() = this ?: false

internal fun isFlagSet(flag: Boolean?) = flag.orFalse()

internal object TrackingConfig {
    @Volatile
    var attributionProvider: String? = null

    @Volatile
    var adjustIapToken: String? = null
}
