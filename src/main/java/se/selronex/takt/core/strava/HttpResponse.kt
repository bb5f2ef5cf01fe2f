package se.selronex.takt.core.strava

/**
 * A minimal HTTP response: `code` is the HTTP status; `body` the raw response text.
 */
data class HttpResponse(val code: Int, val body: String) {
    /**
     * Any 2xx status counts as success; redirects and errors do not.
     */
    val isSuccess: Boolean get() = code in 200..299
}
