package se.selronex.takt.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import se.selronex.takt.ui.Permissions

/**
 * Shows [locationNeeded] with an [openSettings] action and, when the action
 * is tapped, opens the app's settings screen.
 */
internal suspend fun showLocationSnackbar(
    snackbar: SnackbarHostState,
    locationNeeded: String,
    openSettings: String,
    context: Context
) {
    // Suspends until the snackbar closes. A dismissal or timeout does nothing; only a tap on the
    // action opens settings.
    val result = snackbar.showSnackbar(locationNeeded, openSettings, duration = SnackbarDuration.Long)
    if (result == SnackbarResult.ActionPerformed) Permissions.openAppSettings(context)
}
