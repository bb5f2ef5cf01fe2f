/*
 * Turns a StravaFailure into one localized line for the user. Most cases first resolve a specific
 * reason string, then wrap it in a shared template. The when has no else branch, so every failure
 * case must be listed.
 */
package se.selronex.takt.ui.session

import android.content.Context
import se.selronex.takt.R
import se.selronex.takt.core.strava.StravaFailure

/**
 * The user-visible reason a Strava attempt did not produce a new activity. [StravaFailure.ReauthRequired] and
 * [StravaFailure.InProgress] get the generic wording without a reason.
 */
fun stravaFailureText(context: Context, failure: StravaFailure): String {
    val reason =
        when (failure) {
            StravaFailure.SessionNotFound -> context.getString(R.string.strava_error_not_found)
            StravaFailure.DemoSession -> context.getString(R.string.strava_error_demo)
            StravaFailure.NotConnected -> context.getString(R.string.strava_error_not_connected)
            StravaFailure.StillProcessing -> context.getString(R.string.strava_error_processing)
            StravaFailure.Unreadable -> context.getString(R.string.strava_error_unreadable)
            StravaFailure.MissingUploadId -> context.getString(R.string.strava_error_upload_id)
            StravaFailure.Network -> context.getString(R.string.strava_error_network)
            StravaFailure.CipherUnavailable -> context.getString(R.string.strava_error_cipher)
            is StravaFailure.Http -> context.getString(R.string.strava_error_http, failure.code)
            is StravaFailure.Rejected -> failure.message
            // These two return early with the generic text and skip the wrapping template below.
            StravaFailure.ReauthRequired, StravaFailure.InProgress ->
                return context.getString(R.string.session_strava_failed_generic)
        }
    // Http has already formatted its code into its reason. Rejected passes its own message through
    // unchanged.
    return context.getString(R.string.session_strava_failed, reason)
}
