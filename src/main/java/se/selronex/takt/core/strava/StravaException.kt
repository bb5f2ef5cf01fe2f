package se.selronex.takt.core.strava

/** An exception carrying a [StravaFailure]. */
open class StravaException(
    /** Reason. */
    val failure: StravaFailure,
) : Exception(failure.toString())
