/*
 * Exchanges the game's live state with the server as JSON. LiveUpdatesManager serializes a request
 * with Gson, hands it to a LiveRequestPoster with its key, timeout and the requests manager, and
 * keeps the JSON of any answer as its state. LiveRequestsManager merges keyed requests into one
 * JSON object, posts JSON over OkHttp with a timeout per call, and splits a JSON object answer
 * back into one body per key.
 */
package pellevan.saykit.billing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * By default the key is "live_updates" and the timeout is 10 seconds.
 */
internal class LiveUpdatesSettings(val key: String = "live_updates", val timeoutMillis: Long = 10_000)

internal class LiveUpdatesRequest(val settings: LiveUpdatesSettings, val state: String?)

/** While active, sends the game's live state to the server and keeps the state it answers. */
internal class LiveUpdatesManager(val dependencies: ServiceContainer, private val requests: LiveRequestsManager) {
    @Volatile
    var active = false
    var settings = LiveUpdatesSettings()

    @Volatile
    var state: String? = null

    fun isActive() = active

    suspend fun sendRequest(request: LiveUpdatesRequest) {
        val json = dependencies.getGson().toJson(request)
        val body = LiveRequestPoster(request.settings.key, json, requests, request.settings.timeoutMillis).post()
        // A null answer leaves the previous state in place.
        if (body != null) state = body.json
    }
}

internal class LiveRequest(val key: String, val json: String, val callback: (String) -> Unit)

internal class LiveResponseBody(val json: String)

/** Posts live requests as one JSON object by key, and reads the answers the same way. */
internal class LiveRequestsManager(val dependencies: BillingServices, private val client: OkHttpClient) {
    /**
     * Parses each request's JSON and adds it under its key, so keys a and b with {"x":1} and 2
     * give {"a":{"x":1},"b":2}. A repeated key replaces the earlier value.
     */
    fun serializeRequests(requests: List<LiveRequest>) =
        JsonObject().apply { requests.forEach { add(it.key, JsonParser.parseString(it.json)) } }.toString()

    fun postJson(url: HttpUrl, timeoutMillis: Long, json: String): String {
        val call = client.newCall(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build())
        // OkHttp's call timeout spans the whole call, from connecting through reading the response
        // body.
        call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS)
        // Blocks the calling thread. A status outside 2xx throws an IOException that carries the
        // code, and use closes the response on every path.
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return response.body!!.string()
        }
    }

    fun parseResponses(response: String) =
        JsonParser.parseString(response).asJsonObject.entrySet().associate { it.key to LiveResponseBody(it.value.toString()) }

    fun logError(message: String, throwable: Throwable) =
        dependencies.logger.logError("LiveRequestsManager", "post", "$message: $throwable")
}
