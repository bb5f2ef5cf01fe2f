/*
 * Builds the diagnostics destination. It loads the last boat once from the session database and
 * follows the saved erg serial and firmware settings. These go with the app's recorder and log to
 * DiagnosticsScreen, whose back and erg-debug actions use the NavHostController.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.ui.settings.DiagnosticsScreen

internal class DiagnosticsDestinationContent(
    private val app: TaktApp,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Shows an empty string until the one-time query returns; a null result also stays empty.
        val lastBoat by produceState(initialValue = "") {
            value = app.db.sessionDao().lastBoat() ?: ""
        }
        // Both values stay null until their settings flow first emits.
        val serial by app.settings.ergLastSerial.collectAsState(initial = null)
        val firmware by app.settings.ergLastFirmware.collectAsState(initial = null)
        // launchSingleTop stops a repeated erg-debug tap from stacking a second "stroke" entry
        // when that route is already on top.
        DiagnosticsScreen(
            recorder = app.traceRecorder,
            onBack = { navController.popBackStack() },
            onErgDebug = { navController.navigate("stroke") { launchSingleTop = true } },
            lastBoat = lastBoat,
            diagLog = app.diagLog,
            ergLastSerial = serial,
            ergLastFirmware = firmware,
        )
    }
}
