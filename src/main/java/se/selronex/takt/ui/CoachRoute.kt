/*
 * Shows the coach screen with a palette built from the user's row theme and accent settings. Those
 * settings are collected as Compose state, and Back pops this destination.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.ui.coach.CoachScreen
import se.selronex.takt.ui.theme.rememberRowPalette

@Composable
@Suppress("UNUSED_PARAMETER") // entry kept for signature parity with the other routes.
fun AnimatedContentScope.CoachRoute(app: TaktApp, navController: NavHostController, entry: NavBackStackEntry) {
    // Until the settings flows emit, the palette uses the dark theme with accents on. It then
    // recomposes with the stored values.
    val rowTheme by app.settings.rowTheme.collectAsState(initial = RowTheme.DARK)
    val rowAccents by app.settings.rowAccents.collectAsState(initial = true)
    CoachScreen(
        onBack = { navController.popBackStack() },
        palette = rememberRowPalette(rowTheme, rowAccents),
    )
}
