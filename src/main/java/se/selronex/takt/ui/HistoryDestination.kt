package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.ui.history.HistoryScreen
import se.selronex.takt.ui.history.HistoryViewModel

/** History destination: builds the [HistoryViewModel] from [app]'s database and scope,
 *  and wires the screen's navigation callbacks to [navController]. */
internal class HistoryDestination(private val app: TaktApp, private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The factory runs only when the current ViewModelStoreOwner holds no HistoryViewModel, so
        // the DAOs and scope are captured once and later recompositions reuse that instance.
        val viewModel: HistoryViewModel = viewModel {
            HistoryViewModel(app.db.sessionDao(), app.db.raceDao(), app.appScope)
        }
        // Each callback is a `remember`-ed lambda keyed on `navController`.
        val onSessionClick: (Long) -> Unit = remember(navController) { { id -> navController.navigate(Routes.session(id)) } }
        val onRaceClick: (Long) -> Unit = remember(navController) { { id -> navController.navigate(Routes.raceDetail(id)) } }
        // The Boolean that popBackStack returns is discarded.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        HistoryScreen(onSessionClick, onRaceClick, onBack, viewModel = viewModel)
    }
}
