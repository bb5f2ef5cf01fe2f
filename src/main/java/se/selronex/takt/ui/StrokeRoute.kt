/*
 * Shows the stroke screen with a palette built from the row settings and with the stroke profiles
 * from RecordingController. It also tracks the recorder's session state to decide whether profiles
 * are offered.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.ui.stroke.StrokeScreen
import se.selronex.takt.ui.theme.rememberRowPalette

@Composable
fun AnimatedContentScope.StrokeRoute(app: TaktApp, navController: NavHostController, entry: NavBackStackEntry) {
    // Until the settings flows emit, the palette is built from the dark theme with accents on.
    val rowTheme by app.settings.rowTheme.collectAsState(initial = RowTheme.DARK)
    val rowAccents by app.settings.rowAccents.collectAsState(initial = true)
    val recordState by RecordingController.state.collectAsState()
    // hasProfiles is true only while the session state is RECORDING, and every other state yields
    // false. The profiles themselves are passed in either case.
    StrokeScreen(
        onBack = { navController.popBackStack() },
        profiles = RecordingController.profiles,
        hasProfiles = recordState.session == SessionState.RECORDING,
        palette = rememberRowPalette(rowTheme, rowAccents),
    )
}
