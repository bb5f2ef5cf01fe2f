package se.selronex.takt.core.strava

import java.security.MessageDigest
import java.security.SecureRandom

object StravaCallback {

    private const val REQUIRED_SCOPE = "activity:write"
    private const val STATE_BYTES = 16  // 128 bits — ample CSRF binding

    /** A fresh, unguessable state nonce (hex) to round-trip through the OAuth prompt. */
    fun newState(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(STATE_BYTES).also(random::nextBytes)
        // Two lowercase hex digits per byte, so the nonce is always 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Validates the redirect query. [expectedState] is the nonce we stored before opening the
     * prompt (the CSRF check); the state binds the callback to *our* flow;
     * `scope` must include upload.
     */
    fun parse(code: String?, error: String?, scope: String?, state: String?, expectedState: String?): CallbackResult {
        // An error wins, so a cancelled prompt is Denied even with bad state.
        if (!error.isNullOrEmpty()) return CallbackResult.Denied
        // The comparison is constant-time, so timing reveals no matching prefix.
        if (state.isNullOrEmpty() || expectedState.isNullOrEmpty() ||
            !MessageDigest.isEqual(state.toByteArray(), expectedState.toByteArray())
        ) return CallbackResult.Invalid
        if (code.isNullOrEmpty()) return CallbackResult.Invalid
        // Accepts comma- or space-separated lists, e.g. "read,activity:write".
        val scopes = (scope ?: "").split(',', ' ').filter { it.isNotEmpty() }
        if (REQUIRED_SCOPE !in scopes) return CallbackResult.MissingScope
        return CallbackResult.Accepted(code)
    }
}
