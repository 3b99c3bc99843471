/*
 * Carries a parsed server response together with a raw JSON string.
 */
package pellevan.saykit.billing

internal data class ServerResponse(
    val parsed: ParsedServerResponse,
    val json: String
) : ServerResult()
