/*
 * Sends Strava HTTP requests over HttpURLConnection. post builds a URL-encoded body when there is
 * no file and a hand-built multipart body when there is one, while get sends no body. Both paths
 * go through execute, which opens a fresh connection per call, writes any body, reads the status
 * and body text, and disconnects in a finally block. No state is kept between calls.
 */
package se.selronex.takt.strava

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import se.selronex.takt.core.strava.FilePart
import se.selronex.takt.core.strava.HttpResponse
import se.selronex.takt.core.strava.HttpTransport

/**
 * The [HttpTransport] over [HttpURLConnection].
 *
 * A form is URL-encoded. A request with a file is multipart/form-data,
 * assembled by hand with a freshly generated boundary and the file bytes
 * written as-is, since a String body would corrupt binary content.
 */
internal class UrlConnectionTransport : HttpTransport {

    override fun post(
        url: String,
        headers: Map<String, String>,
        form: Map<String, String>,
        file: FilePart?,
    ): HttpResponse =
        if (file == null) {
            execute("POST", url, headers, FORM_TYPE, encodeForm(form))
        } else {
            // The random UUID makes it unlikely that the boundary text occurs inside the file
            // bytes, where it would cut the part short.
            val boundary = "takt-${UUID.randomUUID()}"
            execute(
                method = "POST",
                url = url,
                headers = headers,
                contentType = "multipart/form-data; boundary=$boundary",
                body = multipart(boundary, form, file),
            )
        }

    override fun get(url: String, headers: Map<String, String>): HttpResponse =
        execute("GET", url, headers, contentType = null, body = null)

    private fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        contentType: String?,
        body: ByteArray?,
    ): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS

            // Caller headers are set first, so when there is a body a caller-supplied Content-Type
            // is replaced by the one set below.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }

            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // Set the length rather than let it be buffered to find
                // it: an upload is a whole file.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }

            // Reading responseCode sends the request and blocks for the reply. Each of the connect
            // and read phases may take up to 30 seconds before an IOException is thrown.
            val status = connection.responseCode
            // The error stream is where a failure's body lives.
            val stream =
                if (status >= HTTP_ERROR) {
                    connection.errorStream
                } else {
                    connection.inputStream
                }
            val responseBody = stream?.use { String(it.readBytes(), Charsets.UTF_8) }

            return HttpResponse(status, responseBody ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /** `application/x-www-form-urlencoded`. */
    private fun encodeForm(form: Map<String, String>): ByteArray =
        form.entries
            .joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
            .toByteArray(Charsets.UTF_8)

    /**
     * Spaces become '+' and reserved characters are percent-escaped, so "a b&c" becomes "a+b%26c".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun multipart(boundary: String, form: Map<String, String>, file: FilePart): ByteArray {
        val output = ByteArrayOutputStream()

        // Each part is written as its boundary line, its header lines, a blank line, the raw bytes
        // and a closing CRLF.
        fun part(headers: String, body: ByteArray) {
            output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            output.write("$headers\r\n\r\n".toByteArray(Charsets.UTF_8))
            output.write(body)
            output.write("\r\n".toByteArray(Charsets.UTF_8))
        }

        form.forEach { (name, value) ->
            part(
                headers = "Content-Disposition: form-data; name=\"${quote(name)}\"",
                body = value.toByteArray(Charsets.UTF_8),
            )
        }

        // The file part comes after every form field and carries a second header line for its
        // Content-Type.
        part(
            headers =
                "Content-Disposition: form-data; name=\"${quote(file.field)}\"; " +
                    "filename=\"${quote(file.filename)}\"\r\n" +
                    "Content-Type: ${file.contentType}",
            body = file.bytes,
        )

        // The trailing "--" marks the final boundary and ends the body.
        output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return output.toByteArray()
    }

    /** A field or filename inside a quoted string: quotes are escaped and
     * line breaks dropped. */
    private fun quote(value: String): String =
        value
            .replace("\"", "%22")
            .replace("\r", "")
            .replace("\n", "")

    private companion object {
        const val FORM_TYPE = "application/x-www-form-urlencoded"
        const val TIMEOUT_MS = 30_000
        // A status of 400 or above is read from the error stream, so 401 uses errorStream while
        // 201 uses inputStream.
        const val HTTP_ERROR = 400
    }
}
