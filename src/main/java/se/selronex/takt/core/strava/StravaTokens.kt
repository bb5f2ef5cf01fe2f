package se.selronex.takt.core.strava

/** A connected session's tokens. */
data class StravaTokens(
    /** Short lived bearer token. */
    val access: String,
    /** Long lived token, trades [access] for a new one. */
    val refresh: String,
    /** When the access token expires. */
    val expiresAt: Long,
) {
    /** Without the access and refresh token. */
    override fun toString(): String = "StravaTokens(expiresAt=$expiresAt)"
}
