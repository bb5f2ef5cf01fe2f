package se.selronex.takt.core.strava

import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * Where the Strava addresses point: `https://www.strava.com`, unless the system property
 * `takt.strava.base` names another base (a stand-in server on this machine). Read at each call.
 */
internal val stravaBase: String get() = System.getProperty("takt.strava.base", "https://www.strava.com")

/**
 * The Strava OAuth code-exchange flow and token refresh, as pure logic over an [HttpTransport].
 * It builds the authorize URL and exchanges an authorisation code for tokens. Pure Kotlin.
 */
class StravaAuth(
    private val clientId: String,
    private val clientSecret: String,
    private val transport: HttpTransport,
) {
    /** The URL to open for the user to authorise and grant [SCOPE]. */
    fun authorizeUrl(state: String, redirect: String = DEFAULT_REDIRECT): String =
        "$AUTHORIZE_URL?client_id=${encode(clientId)}" +
            "&redirect_uri=${encode(redirect)}" +
            "&response_type=code&approval_prompt=auto" +
            "&scope=$SCOPE&state=${encode(state)}"

    /** Exchange the authorisation [code] from the redirect for tokens. */
    fun exchange(code: String): StravaTokens =
        token(
            mapOf(
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "code" to code,
                "grant_type" to "authorization_code",
            ),
        )

    /**
     * Refresh expired [tokens]. A 400/401 here means the refresh token is revoked, so the user
     * must re-authorise ([StravaReauthRequired]) rather than it being a retryable failure. On
     * success, returns fresh tokens.
     */
    fun refresh(tokens: StravaTokens): StravaTokens =
        token(
            mapOf(
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "grant_type" to "refresh_token",
                "refresh_token" to tokens.refresh,
            ),
            revocable = true,
        )

    private fun token(form: Map<String, String>, revocable: Boolean = false): StravaTokens {
        // Client credentials travel in the form body, and no headers are sent.
        val response = transport.post(TOKEN_URL, emptyMap(), form)
        // This check runs before isSuccess so a revoked refresh token is not reported as a plain
        // Http failure. Only refresh passes revocable, so a 400 during code exchange stays an Http
        // failure.
        if (revocable && (response.code == HTTP_BAD_REQUEST || response.code == HTTP_UNAUTHORIZED)) {
            throw StravaReauthRequired()
        }
        if (!response.isSuccess) throw StravaException(StravaFailure.Http(response.code))
        // A body that is not JSON, or that lacks any of the three fields, ends as Unreadable
        // instead of leaking a serialization error.
        val dto = try {
            stravaJson.decodeFromString<TokenDto>(response.body)
        } catch (e: SerializationException) {
            throw StravaException(StravaFailure.Unreadable)
        }
        // expires_at is in epoch seconds and is stored as milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        return StravaTokens(dto.accessToken, dto.refreshToken, dto.expiresAt * MILLIS_PER_SECOND)
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    @Serializable
    private class TokenDto(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_at") val expiresAt: Long,
    )

    private companion object {
        val AUTHORIZE_URL get() = "$stravaBase/oauth/mobile/authorize"
        val TOKEN_URL get() = "$stravaBase/oauth/token"
        const val SCOPE = "activity:write"
        const val DEFAULT_REDIRECT = "takt://strava"
        const val MILLIS_PER_SECOND = 1000L
        const val HTTP_BAD_REQUEST = 400
        const val HTTP_UNAUTHORIZED = 401
    }
}
