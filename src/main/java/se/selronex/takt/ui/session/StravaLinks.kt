package se.selronex.takt.ui.session

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import se.selronex.takt.R

/**
 * Opens [url] in a Custom Tab, showing a toast when no app can handle it.
 */
fun launchStravaConnect(context: Context, url: String) {
    // startActivity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the intent is
    // built knowing which kind of context this is.
    val intent =
        buildStravaConnectIntent(
            url = url,
            fromActivity =
                findActivity(context) != null,
        )
    try {
        // The URL is supplied only here, because the built intent does not carry it.
        intent.launchUrl(context, Uri.parse(url))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.strava_connect_failed, Toast.LENGTH_LONG).show()
    }
}

/**
 * Builds the Custom Tabs intent.
 *
 * @param url the URL the tab is meant for; the intent itself does not carry it.
 * @param fromActivity whether the launch comes from an activity context; if not, the new-task flag is added.
 * @return a configured [CustomTabsIntent].
 */
fun buildStravaConnectIntent(url: String, fromActivity: Boolean): CustomTabsIntent =
    CustomTabsIntent.Builder().build()
        .also { intent ->
            if (!fromActivity) {
                intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

private fun findActivity(context: Context): Activity? {
    var current = context
    // Unwraps the wrapper chain until an Activity turns up, returning null once a base context is
    // not a ContextWrapper.
    while (current is ContextWrapper) {
        if (current is Activity) {
            return current
        }
        current = current.baseContext
    }
    return null
}
