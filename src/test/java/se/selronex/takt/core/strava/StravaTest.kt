/*
 * Tests the Strava layer without a network: an HTTP transport fake returns canned replies and
 * records what was posted. The tests cover OAuth callback checks, token exchange and refresh,
 * upload replies mapped to results, and JceTokenCipher round trips. The tests show that failures
 * from StravaAuth come out as a StravaException carrying a StravaFailure, while StravaClient
 * reports status codes such as 401 as UploadResult values.
 */
package se.selronex.takt.core.strava

import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class StravaTest {

    /** Answers every request with [reply] and keeps the last posted form and file. */
    private class FakeTransport(var reply: HttpResponse) : HttpTransport {
        var form: Map<String, String> = emptyMap()
        var file: FilePart? = null
        override fun get(url: String, headers: Map<String, String>) = reply
        override fun post(url: String, headers: Map<String, String>, form: Map<String, String>, file: FilePart?): HttpResponse {
            this.form = form; this.file = file
            return reply
        }
    }

    @Test
    fun callbackParsing() {
        // A local helper that fixes the expected state to "s1", so each line varies only the
        // callback parameters.
        fun parse(code: String?, error: String?, scope: String?, state: String?) =
            StravaCallback.parse(code, error, scope, state, expectedState = "s1")
        // An error reads as Denied even when the state does not match.
        assertEquals(CallbackResult.Denied, parse(null, "access_denied", null, "other"))
        // A wrong state, a missing state or a missing code all make the callback Invalid.
        assertEquals(CallbackResult.Invalid, parse("c", null, "activity:write", "s2"))
        assertEquals(CallbackResult.Invalid, parse("c", null, "activity:write", null))
        assertEquals(CallbackResult.Invalid, parse(null, null, "activity:write", "s1"))
        // The scope must include activity:write; read and activity:read alone give MissingScope.
        assertEquals(CallbackResult.MissingScope, parse("c", null, "read,activity:read", "s1"))
        assertEquals(CallbackResult.Accepted("c"), parse("c", null, "read,activity:write", "s1"))
        // The generated state string is 32 characters long.
        assertEquals(32, StravaCallback.newState().length)
    }

    @Test
    fun tokenExchangeReadsRepliesWithExtraFields() {
        val http = FakeTransport(HttpResponse(200,
            """{"token_type":"Bearer","access_token":"A","refresh_token":"R","expires_at":1700000000,"athlete":{"id":1}}"""))
        val auth = StravaAuth("id", "secret", http)
        // expires_at comes in seconds and is stored in milliseconds, so 1700000000 becomes
        // 1_700_000_000_000.
        assertEquals(StravaTokens("A", "R", 1_700_000_000_000L), auth.exchange("code"))
        assertEquals("authorization_code", http.form["grant_type"])

        http.reply = HttpResponse(401, "")
        // The same 401 means ReauthRequired on refresh but a plain Http(401) failure on exchange.
        expectFailure(StravaFailure.ReauthRequired) { auth.refresh(StravaTokens("A", "R", 0L)) }
        expectFailure(StravaFailure.Http(401)) { auth.exchange("code") }
        http.reply = HttpResponse(200, """{"access_token":"A"}""")
        // A 200 reply without refresh_token and expires_at cannot be read as tokens.
        expectFailure(StravaFailure.Unreadable) { auth.exchange("code") }
    }

    @Test
    fun uploadRepliesMapToResults() {
        val http = FakeTransport(HttpResponse(201, """{"id":77,"status":"Your activity is still being processed."}"""))
        // The lambda supplies the tokens the client uses for each call.
        val client = StravaClient(http) { StravaTokens("A", "R", 0L) }
        // A 201 reply with an id and a processing status means the upload is still pending under
        // that id.
        assertEquals(UploadResult.Pending(77), client.upload(byteArrayOf(1), "Row", "takt-1", trainer = false))
        assertEquals("application/vnd.garmin.tcx+xml", http.file!!.contentType)
        // With trainer = false, the trainer field is left out of the form.
        assertNull(http.form["trainer"])

        http.reply = HttpResponse(200, """{"id":77,"error":"takt-1.tcx duplicate of activity 123"}""")
        // The duplicate message carries the existing activity's id, which is returned as 123.
        assertEquals(UploadResult.Duplicate(123), client.pollUpload(77))
        http.reply = HttpResponse(200, """{"id":77,"activity_id":9}""")
        assertEquals(UploadResult.Ready(9), client.pollUpload(77))
        http.reply = HttpResponse(401, "{}")
        // For uploads, a 401 becomes an Unauthorized result rather than a thrown failure.
        assertEquals(UploadResult.Unauthorized, client.pollUpload(77))
    }

    @Test
    fun cipherRoundTripsAndRejectsForeignCiphertext() {
        // A 256-bit AES key from the standard JCE key generator.
        val gen = KeyGenerator.getInstance("AES").apply { init(256) }
        val cipher = JceTokenCipher(gen.generateKey())
        val sealed = cipher.encrypt("refresh")
        assertEquals("refresh", cipher.decrypt(sealed))
        // Decrypting with a different key returns null instead of throwing.
        assertNull(JceTokenCipher(gen.generateKey()).decrypt(sealed))
        // Text that is not valid base64 also decrypts to null.
        assertNull(cipher.decrypt("not base64!"))
    }

    /**
     * Passes only if the block throws a StravaException with exactly this failure; a normal return
     * hits fail.
     */
    private fun expectFailure(expected: StravaFailure, block: () -> Unit) {
        try {
            block(); fail("no failure")
        } catch (e: StravaException) {
            assertEquals(expected, e.failure)
        }
    }
}
