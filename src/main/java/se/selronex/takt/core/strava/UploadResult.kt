package se.selronex.takt.core.strava

/**
 * The outcome of an activity upload.
 */
sealed interface UploadResult {
    /** Upload processed successfully into [activityId]. */
    data class Ready(
        val activityId: Long,
    ) : UploadResult

    /** Strava recognised this file as a duplicate; [activityId] is the existing activity, if known. */
    data class Duplicate(
        val activityId: Long?,
    ) : UploadResult

    /** Upload accepted but still processing; poll [uploadId]. */
    data class Pending(
        val uploadId: Long,
    ) : UploadResult

    /** The upload was rejected. The typed cause is in [failure]. */
    data class Failed(
        val failure: StravaFailure,
    ) : UploadResult

    /** Strava rejected the authorization. */
    data object Unauthorized : UploadResult
}
