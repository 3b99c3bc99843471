/*
 * Sends one live request, keyed by key, to a fixed HTTPS endpoint on the background dispatcher. It
 * tracks the serialized request and the raw response in analytics. It returns the parsed response
 * entry for that key.
 */
package pellevan.saykit.billing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

import okhttp3.HttpUrl

internal class LiveRequestPoster(
    val key: String,
    val requestJson: String,
    val manager: LiveRequestsManager,
    val timeoutMillis: Long
) {

    private companion object {
        fun ignore(json: String) { }
    }

    suspend fun post(): LiveResponseBody? {

        // The callback is a no-op because the caller gets the response through the return value.
        val requestBody = manager.serializeRequests(
            listOf(
                LiveRequest(
                    key, requestJson,
                    ::ignore
                )
            )
        )

        manager.dependencies.analytics.track(
            name = "sk_live_request",
            data = requestBody
        )

        val url = HttpUrl.Builder()
            .scheme("https")
            .host("api.example")
            .addPathSegment("live")
            .addPathSegment("request")
            .build()


        val response = try {
            withContext(
                manager.dependencies.dispatchers.background
            ) {
                manager.postJson(url, timeoutMillis, requestBody)
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown before the general catch so it is not logged as a request
            // error.
            throw ce
        } catch (t: Throwable) {
            manager.logError("[LiveRequestsManager][makePostRequest] url=$url, json=$requestJson", t)
            throw t
        }

        manager.dependencies.analytics.track(
            name = "sk_live_response",
            data = response
        )

        // Yields null when the parsed responses hold no entry for this key.
        return manager.parseResponses(response)[key]
    }

}
