/*
 * Builds the settings destination. It obtains a SettingsViewModel made by SettingsViewModel.create
 * with the app and passes it to SettingsScreen, together with navigation to the licence,
 * diagnostics and erg test routes and a scan lambda backed by SensorScanner.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.hr.SensorScanner
import se.selronex.takt.ui.settings.SettingsScreen
import se.selronex.takt.ui.settings.SettingsViewModel

internal class SettingsDestinationContent(
    private val app: TaktApp,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // The factory runs only when the current ViewModelStoreOwner holds no SettingsViewModel
        // yet; later recompositions reuse that instance.
        val vm: SettingsViewModel = viewModel { SettingsViewModel.create(app) }
        // Each picker scan builds a new SensorScanner; no scanner is kept between scans.
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onLicence = { navController.navigate("licence") },
            onDiagnostics = { navController.navigate("diagnostics") },
            onErgTest = { navController.navigate("ergtest") },
            viewModel = vm,
            scan = { SensorScanner(app).scan() },
            stravaShown = true,
        )
    }
}
