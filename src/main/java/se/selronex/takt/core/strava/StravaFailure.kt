package se.selronex.takt.core.strava

/**
 * Reason, why a Strava operation failed.
 *
 * A sealed interface, so the compiler enforces that every reason is handled.
 */
sealed interface StravaFailure {
    /** The refresh token is invalid. */
    data object ReauthRequired : StravaFailure

    /** Strava returns a non-Success response. */
    data class Http(
        val code: Int,
    ) : StravaFailure

    /** There is no cipher to encrypt the refresh token. */
    data object CipherUnavailable : StravaFailure

    /** The connect flow has not been started (or has already been consumed). */
    data object SessionNotFound : StravaFailure

    /** A connect flow is already in flight. */
    data object InProgress : StravaFailure

    /** Strava has not returned an upload id */
    data object MissingUploadId : StravaFailure

    /** The demo session has no HTTP stack. */
    data object DemoSession : StravaFailure

    /** Strava's response could not be read. */
    data object Unreadable : StravaFailure

    /** No access token available. */
    data object NotConnected : StravaFailure

    /** Strava refuses the upload and reports a reason. */
    data class Rejected(
        val message: String,
    ) : StravaFailure

    /** No connectivity. */
    data object Network : StravaFailure

    /** The upload is processing for more than the allotted budget. */
    data object StillProcessing : StravaFailure
}
