package se.selronex.takt.core.strava

/** HTTP access for [StravaAuth]. */
interface HttpTransport {
    /**
     * Callers read the status from the returned response via code or isSuccess.
     */
    fun get(url: String, headers: Map<String, String>): HttpResponse

    /** Posts [form] fields (or multipart with a [file] part), optionally with [headers]. */
    fun post(
        url: String,
        headers: Map<String, String>,
        form: Map<String, String>,
        file: FilePart? = null,
    ): HttpResponse
}
