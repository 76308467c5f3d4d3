/*
 * Maps each endpoint of the check-in server to one `ApiClient.send` call with its HTTP method,
 * path and the serializer for its reply. The bearer token is added by the client, not here. The
 * three sign-in calls share `auth`, which posts a JSON object and decodes the token. Request
 * bodies are built as raw `JsonObject`s, so their keys are written in snake_case by hand; the
 * client's naming strategy applies only to decoded classes.
 */
package net.zenmelor.core.checkin

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zenmelor.core.common.Page
import net.zenmelor.core.net.ApiClient

/** The gym's check-in API. Every call throws ApiException on failure. */
class CheckinApi(private val client: ApiClient) {
    suspend fun me(): CheckinMe = client.send("GET", "/me", CheckinMe.serializer())

    suspend fun pass(): Pass = client.send("GET", "/pass", Pass.serializer())

    /**
     * The keys "email", "code" and "device_name" go on the wire exactly as written.
     */
    suspend fun login(email: String, code: String, deviceName: String): CheckinAuthResponse =
        auth("/auth/login", buildJsonObject { put("email", email); put("code", code); put("device_name", deviceName) })

    suspend fun loginWithPass(token: String, deviceName: String): CheckinAuthResponse =
        auth("/auth/pass", buildJsonObject { put("pass_token", token); put("device_name", deviceName) })

    suspend fun demo(deviceName: String): CheckinAuthResponse =
        auth("/auth/demo", buildJsonObject { put("device_name", deviceName) })

    /**
     * The reply is decoded as an `ActionResult` and then dropped; a reply that fails to decode
     * still throws.
     */
    suspend fun logout() {
        client.send("POST", "/auth/logout", ActionResult.serializer())
    }

    suspend fun classes(): ClassesResponse = client.send("GET", "/classes", ClassesResponse.serializer())

    suspend fun bookings(): List<ClassBooking> =
        client.send("GET", "/bookings", ListSerializer(ClassBooking.serializer()))

    /**
     * The session id goes straight into the path, for example 101 gives "/classes/101/book".
     */
    suspend fun book(sessionId: Long): ActionResult =
        client.send("POST", "/classes/$sessionId/book", ActionResult.serializer())

    suspend fun cancelBooking(bookingId: Long): ActionResult =
        client.send("DELETE", "/bookings/$bookingId", ActionResult.serializer())

    /**
     * Both numbers are put into the query string as given, for example page 2 and perPage 20 give
     * "/visits?page=2&per_page=20".
     */
    suspend fun visits(page: Int, perPage: Int): Page<Visit> =
        client.send("GET", "/visits?page=$page&per_page=$perPage", Page.serializer(Visit.serializer()))

    suspend fun locations(): List<GymLocation> =
        client.send("GET", "/locations", ListSerializer(GymLocation.serializer()))

    /**
     * Always a POST with a body; the decoded reply carries only the token.
     */
    private suspend fun auth(path: String, body: JsonObject) =
        client.send("POST", path, CheckinAuthResponse.serializer(), body)
}
