package se.selronex.takt.strava

/**
 * How an upload ended up on Strava.
 */
sealed interface UploadOutcome {

    /** The upload created the activity [activityId]. */
    data class Uploaded(val activityId: Long) : UploadOutcome

    /**
     * Strava already had the activity. [activityId] is `null` when it is
     * not known.
     */
    data class AlreadyOnStrava(val activityId: Long?) : UploadOutcome
}
