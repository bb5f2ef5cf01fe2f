/*
 * Builds the erg test view model once for this back-stack entry and passes it to the diagnostics
 * screen. The view model receives settings, a factory that opens a Pm5Client for an address, a
 * traces folder under app files, an app-wide cleanup scope, and trace-recorder hooks for the
 * active erg log. It also gets a flag that is true while RecordingController holds an erg
 * connection.
 */
package se.selronex.takt.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.flow.map
import se.selronex.takt.TaktApp
import se.selronex.takt.erg.Pm5Client
import se.selronex.takt.record.RecordingController
import se.selronex.takt.ui.diag.ErgTestScreen
import se.selronex.takt.ui.diag.ErgTestViewModel

@Composable
fun AnimatedContentScope.ErgTestRoute(context: Context, app: TaktApp, navController: NavHostController, entry: NavBackStackEntry) {
    // The client factory captures only the application context, so clients created later hold no
    // reference to the shorter-lived context passed in.
    val applicationContext = context.applicationContext
    val vm: ErgTestViewModel = viewModel {
        ErgTestViewModel(
            settings = app.settings,
            clientFactory = { address, scope, sink, onInfo ->
                Pm5Client(applicationContext, address, scope, sink, onInfo)
            },
            traceDir = File(app.filesDir, "traces"),
            busy = ergTestBusy(),
            cleanupScope = app.appScope,
            onActiveLog = app.traceRecorder::setActiveErgLog,
            onActiveLogEnded = app.traceRecorder::clearActiveErgLog,
            ergConnected = RecordingController.ergConnection.map { it != null },
        )
    }
    ErgTestScreen(viewModel = vm, onBack = { navController.popBackStack() })
}
