/* Stand-in for Facebook's app events, which need an app id and a network: it writes each purchase to the log. */
package com.facebook.appevents

import android.content.Context
import android.util.Log
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {
    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency) {
        Log.i("AppEventsLogger", "purchase $purchaseAmount ${currency.currencyCode}")
    }

    companion object {
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
