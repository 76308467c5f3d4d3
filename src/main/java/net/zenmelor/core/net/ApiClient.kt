/*
 * Sends JSON requests over `HttpURLConnection` and turns every outcome into either a decoded value
 * or an `ApiException`. `send` runs the exchange on the IO dispatcher and then classifies the
 * result. A transport failure becomes `Network`; a 401 is reported to `SessionEvents` and becomes
 * `Unauthorized`. Any other non-2xx status goes through `errorOf`, and a 2xx body is decoded with
 * one shared, lenient `Json`. The token lambda is read on each request, so a newly stored token
 * takes effect on the next call.
 */
package net.zenmelor.core.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.zenmelor.core.auth.SessionEvents

/**
 * JSON over HTTP against [baseUrl], with the bearer token that [token] provides. Bodies are
 * snake_case JSON; a 2xx body is decoded, anything else becomes an [ApiException].
 */
class ApiClient(private val baseUrl: String, private val token: () -> String?) {

    suspend fun <T> send(
        method: String,
        path: String,
        out: DeserializationStrategy<T>,
        body: JsonObject? = null,
    ): T = withContext(Dispatchers.IO) {
        // `IOException` covers refused connections, unknown hosts and timeouts
        // (`SocketTimeoutException` is an `IOException`); all of them become `Network`.
        val (status, text) = try {
            exchange(method, path, body)
        } catch (e: IOException) {
            throw ApiException(ApiError.Network)
        }
        // This check comes before the general range check, so every 401 reaches `SessionEvents`,
        // whatever its body says.
        if (status == 401) {
            SessionEvents.unauthorized()
            throw ApiException(ApiError.Unauthorized)
        }
        // For example, a 404 with {"message":"No such class"} becomes `Http(404, "No such
        // class")`.
        if (status !in 200..299) throw ApiException(errorOf(status, text))
        try {
            // A 2xx body that doesn't match `out`, including an empty one, throws
            // `SerializationException` and is reported as `Http` with the generic message.
            json.decodeFromString(out, text)
        } catch (e: SerializationException) {
            throw ApiException(ApiError.Http(status, UNREADABLE))
        }
    }

    private fun exchange(method: String, path: String, body: JsonObject?): Pair<Int, String> {
        val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            c.setRequestProperty("Accept", "application/json")
            // With no token, for example before sign-in, no Authorization header is sent at all.
            token()?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // Only calls that pass a body turn on output, so GETs and bodiless POSTs and DELETEs
            // send nothing.
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading `responseCode` performs the request. For statuses of 400 and up,
            // `inputStream` would throw, which is why the error stream is read instead.
            val status = c.responseCode
            val stream = if (status < 400) c.inputStream else c.errorStream
            // `errorStream` can be null when there is no body, which yields an empty string.
            return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // The connection is disconnected in `finally`, so it is released even when reading
            // throws.
            c.disconnect()
        }
    }

    /** A 422 keeps its per-field messages; others keep the server's message when it gives one. */
    private fun errorOf(status: Int, text: String): ApiError {
        // A body that isn't JSON, or isn't a JSON object, leaves `obj` null. The message is used
        // only if it is a non-blank string.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        val message = (obj?.get("message") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        if (status == 422) {
            // The expected shape is {"errors":{"email":["Already taken"]}}, which lets
            // `fieldError("email")` return "Already taken". Any other shape, or no JSON at all
            // (where `obj!!` throws inside `runCatching`), gives an empty map.
            val fields = runCatching {
                obj!!.getValue("errors").jsonObject.mapValues { (_, v) -> v.jsonArray.map { it.jsonPrimitive.content } }
            }.getOrDefault(emptyMap())
            return ApiError.Validation(message ?: "Check the highlighted fields.", fields)
        }
        // For example, a 503 without a message gets `SERVER_DOWN`, and a 404 without one gets
        // `UNREADABLE`.
        return ApiError.Http(status, message ?: if (status >= 500) SERVER_DOWN else UNREADABLE)
    }

    private companion object {
        /**
         * The connect and read timeouts are 15 seconds each, applied separately.
         */
        const val TIMEOUT_MS = 15_000
        const val UNREADABLE = "Something went wrong. Try again."
        const val SERVER_DOWN = "The gym's server is having trouble. Try again soon."

        /**
         * One instance is shared by every client. Unknown keys are ignored, missing nullable
         * fields decode as null, and camelCase properties map to snake_case keys, so `qrPayload`
         * reads `qr_payload`.
         */
        @OptIn(ExperimentalSerializationApi::class)
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            namingStrategy = JsonNamingStrategy.SnakeCase
        }
    }
}
