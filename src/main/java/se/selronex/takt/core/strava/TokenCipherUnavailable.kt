package se.selronex.takt.core.strava

/**
 * Thrown when no usable cipher is available for storing tokens.
 */
class TokenCipherUnavailable : StravaException(StravaFailure.CipherUnavailable)
