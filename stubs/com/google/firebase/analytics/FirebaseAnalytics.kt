/* Stand-in for Firebase Analytics, which needs Google Play services and a network: it writes each event to the log. */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.sorted()?.associateWith { params.get(it) }}")
    }

    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
