package se.selronex.takt.core.strava

/** The refresh token is invalid. */
class StravaReauthRequired : StravaException(StravaFailure.ReauthRequired)
