package net.zenmelor.core.net

/** Why an API call failed, with a sentence fit to show a member. */
sealed class ApiError(val userMessage: String) {
    /** The server no longer accepts the session's token (HTTP 401). */
    data object Unauthorized : ApiError("Your session ended. Sign in again.")

    /** The server rejected the request's fields (HTTP 422), with a message per field. */
    class Validation(userMessage: String, private val fields: Map<String, List<String>>) : ApiError(userMessage) {
        fun fieldError(key: String): String? = fields[key]?.firstOrNull()
    }

    /** Any other answer outside 2xx, or a body that could not be read. */
    class Http(val status: Int, userMessage: String) : ApiError(userMessage)

    /** The server could not be reached. */
    data object Network : ApiError("Can't reach the gym right now. Check your connection and try again.")
}

/** How every API failure reaches its callers. */
class ApiException(val error: ApiError) : Exception(error.userMessage)
