package se.selronex.takt.core.strava

/**
 * Thrown when an upload cannot begin because another one is still in progress
 * ([StravaFailure.InProgress]).
 */
class UploadInProgress : StravaException(StravaFailure.InProgress)
