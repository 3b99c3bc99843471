/*
 * Checks that PurchaseTrackingLambda reports a purchase to each tracker and posts live requests.
 * The trackers only write to the log, so the assertions read log tags. HTTP calls go to a
 * MockWebServer through a client that keeps only the request path. Global settings such as the
 * attribution provider, Facebook auto logging and the remote config are flipped between track
 * calls, so each call sees a different setup; tearDown puts the Facebook flag back.
 */
package pellevan.saykit.billing

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val server = MockWebServer()

    /** The client's setting that sends the SDK's requests to the local server. */
    private val toLocalServer = OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url.encodedPath)).build())
    }.build()

    @After
    fun tearDown() {
        server.shutdown()
        // The flag lives on a global holder, so it is cleared here to keep it from reaching later
        // tests.
        ServiceLocator.facebookSettingsHolder.settings.facebookAutoLoggingEnabled = false
    }

    /**
     * Every call reports the same currency, order id and token, so the calls differ only in price
     * and attemptId.
     */
    private fun SayKit.track(price: Float, attemptId: String?) = runOnWorker {
        PurchaseTrackingLambda(TrackingServiceHolder(container), price, "USD", "GPA.1", "iap-token", attemptId, false).track()
    }

    @Test
    fun aPurchaseIsReportedToEachTracker() {
        val kit = startSdk()
        ConfigHolder.current = RemoteConfig(RuntimeConfig(fb_purchase_iap_revenue = 1))
        TrackingConfig.attributionProvider = "adjust"
        // The first call runs with Adjust as the attribution provider and with an attemptId.
        kit.track(0.99f, "attempt-1")
        TrackingConfig.attributionProvider = null
        ServiceLocator.facebookSettingsHolder.settings.facebookAutoLoggingEnabled = true
        // A price of 0 yields a Firebase event without a value key, as the second expected entry
        // shows.
        kit.track(0f, null)
        ConfigHolder.current = RemoteConfig(RuntimeConfig(fb_purchase_iap_revenue = 1, disable_fb_purchase_manager = 1))
        kit.track(1f, null)

        assertEquals(
            listOf("inapp_purchase {currency=USD, value=0.99}", "inapp_purchase {currency=USD}", "inapp_purchase {currency=USD, value=1.0}"),
            logs("FirebaseAnalytics"),
        )
        // Adjust gets the one event sent while it is the attribution provider (the app has not started Adjust here).
        assertEquals(listOf("Adjust not initialized, can't perform trackEvent"), logs("Adjust"))
        // Only one Facebook purchase line is expected across the three calls.
        assertEquals(listOf("purchase 0.99 USD"), logs("AppEventsLogger"))
        assertTrue(logs("ExceptionLogger").single().startsWith("sk_exception: [FBPurchaseManager]"))
        val device = logs("DeviceInfo")
        // The first call's device record carries the attemptId; the second call passed null and
        // has none.
        assertTrue(device[0].contains(""""transactionId":"GPA.1","attemptId":"attempt-1","offstorePayment":false"""))
        assertFalse(device[1].contains("attemptId"))
    }

    @Test
    fun activeLiveUpdatesPostTheRequest() {
        server.enqueue(MockResponse().setBody("""{"live_updates":{"level":3}}"""))
        val kit = startSdk(http = toLocalServer)
        kit.liveUpdates.active = true
        kit.track(0.99f, null)
        // takeRequest gives null after the timeout, and !! turns that into a test failure.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/live/request", request.path)
        assertTrue(request.body.readUtf8().startsWith("""{"live_updates":{"settings":"""))
        val deadline = System.currentTimeMillis() + 5_000
        // The state is set asynchronously after track returns, so it is polled for up to five
        // seconds.
        while (kit.liveUpdates.state == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals("""{"level":3}""", kit.liveUpdates.state)
    }

    @Test
    fun postAnswersTheBodyForItsKey() {
        // The three responses are used in order by the three posts below.
        server.enqueue(MockResponse().setBody("""{"key":{"a":1},"other":{}}"""))
        server.enqueue(MockResponse().setBody("""{"other":{}}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val kit = startSdk(http = toLocalServer)
        val poster = LiveRequestPoster("key", """{"q":1}""", kit.liveRequests, 5_000)
        assertEquals("""{"a":1}""", runBlocking { poster.post() }!!.json)
        // The request body wraps the poster's JSON under its key.
        assertEquals("""{"key":{"q":1}}""", server.takeRequest().body.readUtf8())
        // A response without the key gives null rather than an error.
        assertNull(runBlocking { poster.post() })
        // An HTTP 500 throws an IOException and logs one line naming the code.
        assertThrows(IOException::class.java) { runBlocking { poster.post() } }
        assertTrue(logs("LiveRequestsManager").single().contains("HTTP 500"))
        // Each of the three posts logs one sk_live_request event, whatever its outcome.
        assertEquals(3, logs("Analytics").count { it.startsWith("[sk_live_request]") })
    }
}
