/*
 * Shows the stored detail for one race, read by the id in the navigation entry's arguments. That
 * id feeds both the factory and the view model key. Back pops this entry, and the settings action
 * pushes the settings route on top of it.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.ui.race.RaceDetailScreen
import se.selronex.takt.ui.race.RaceDetailViewModel

internal class RaceDetailDestination(
    private val app: TaktApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A null arguments bundle returns early, so nothing is drawn for this entry.
        val id = entry.arguments?.getLong("id") ?: return
        // Key the ViewModel per race id so different races don't share state.
        val viewModelFactory = remember(app, id) {
            viewModelFactory {
                initializer { RaceDetailViewModel(app.db.raceDao(), id) }
            }
        }
        // For id 7 the key is "race-7", so another id gets its own instance in the store rather
        // than the one built earlier.
        val viewModel = viewModel<RaceDetailViewModel>(
            key = "race-$id",
            factory = viewModelFactory,
        )
        // The explicit Unit type lets the lambda discard the Boolean that popBackStack returns.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onOpenSettings = remember(navController) {
            { navController.navigate("settings") }
        }
        RaceDetailScreen(raceId = id, onBack = onBack, onOpenSettings = onOpenSettings, viewModel = viewModel)
    }
}
