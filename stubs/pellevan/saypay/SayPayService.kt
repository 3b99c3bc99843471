/* Stand-in for the SayPay payment service, which has no server here: every checkout answers that SayPay is unavailable. */
package pellevan.saypay

class SayPayService {
    /** Returns the service's status code for the checkout of [productId] by [accountId]. */
    fun checkout(productId: String, accountId: String, explicit: Boolean): Int = UNAVAILABLE

    companion object {
        const val UNAVAILABLE = 503
    }
}
