/*
 * Hosts the row screen with its view model and turns the screen's callbacks into navigation:
 * starting a piece, opening a chosen session, or returning home.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.ui.row.RowScreen
import se.selronex.takt.ui.row.RowViewModel

@Composable
@Suppress("UNUSED_PARAMETER") // entry kept for signature parity with the other routes.
fun AnimatedContentScope.RowRoute(app: TaktApp, navController: NavHostController, entry: NavBackStackEntry) {
        // The initializer runs only when this entry has no RowViewModel yet, and recompositions
        // reuse the same instance.
        val vm: RowViewModel = viewModel { RowViewModel.create(app, settings = app.settings) }
        RowScreen(
            onStartPiece = { navController.navigate(Routes.piece()) { launchSingleTop = true } },
            onSessionSelected = { id ->
                if (id == null) {
                    // A null id pops the whole graph inclusively, so home becomes the only entry
                    // on the stack. The non-null branch pops only the entries above home.
                    navController.navigate("home") { popUpTo(navController.graph.id) { inclusive = true } }
                } else {
                    // Leave home on the stack so Up returns there.
                    navController.navigate(Routes.session(id)) { popUpTo("home") }
                }
            },
            viewModel = vm,
        )
}
