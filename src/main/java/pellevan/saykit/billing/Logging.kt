/*
 * Sends the SDK's messages to android.util.Log. Logger writes debug, info, warning and error lines
 * and formats method-tagged ones as "[method] message". Analytics, DeviceInfo and PlatformInfo
 * record their events and exceptions through a Logger, while ExceptionLogger writes to Log
 * directly.
 */
package pellevan.saykit.billing

import android.util.Log

/** The SDK's log, written to android.util.Log. */
class Logger(private val tag: String = "SayKit") {
    /**
     * The tag passed here is used instead of the logger's own tag; only log(message), info and
     * warn use the logger's tag.
     */
    fun log(tag: String, method: String, message: String?) {
        Log.d(tag, "[$method] $message")
    }

    fun log(message: String) {
        Log.d(tag, message)
    }

    fun logError(tag: String, method: String, message: String?) {
        Log.e(tag, "[$method] $message")
    }

    fun logError(tag: String, throwable: Throwable) {
        // Passes the throwable to Log.e, so its stack trace is written too.
        Log.e(tag, throwable.toString(), throwable)
    }

    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }
}

internal object AppLogger {
    fun log(logger: Logger, tag: String, method: String, message: String?) = logger.log(tag, method, message)

    /**
     * Only the throwable's toString is written, without the stack trace that logError(tag,
     * throwable) includes.
     */
    fun logError(logger: Logger, tag: String, method: String, throwable: Throwable) =
        logger.logError(tag, method, throwable.toString())
}

/** The SDK's event tracker; each event goes to the log under the "Analytics" tag. */
class Analytics(private val logger: Logger) {
    fun track(name: String, data: String? = null, duration: Int? = null, adType: String? = null, source: String? = null) {
        logger.log("Analytics", name, "duration=$duration adType=$adType source=$source data=$data")
    }
}

internal class DeviceInfo(private val logger: Logger) {
    fun track(type: String, source: String? = null, data: String?) {
        logger.log("DeviceInfo", type, "source=$source data=$data")
    }
}

internal class PlatformInfo(private val logger: Logger) {
    fun reportException(throwable: Throwable) = logger.logError("PlatformInfo", throwable)
}

internal object ExceptionLogger {
    fun track(type: String, message: String) {
        Log.e("ExceptionLogger", "$type: $message")
    }
}
