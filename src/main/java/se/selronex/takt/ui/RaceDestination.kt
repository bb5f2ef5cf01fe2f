/*
 * Renders the race screen for one navigation entry, building its view model from the app settings
 * and turning the screen's two exit callbacks into back-stack changes. A factory remembered per
 * app is handed to viewModel(), so the RaceViewModel lives in this entry's store across
 * recompositions. Finishing a race opens the detail route for the given id, and the stack is
 * rearranged so that pressing back never returns to the race screen. Exiting clears the whole
 * graph and leaves Home as the only entry.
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
import se.selronex.takt.ui.race.RaceScreen
import se.selronex.takt.ui.race.RaceViewModel

internal class RaceDestination(
    private val app: TaktApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Remembering on app keeps one factory across recompositions; viewModel() only runs the
        // initializer when this entry has no RaceViewModel yet.
        val viewModelFactory = remember(app) {
            viewModelFactory {
                initializer {
                    RaceViewModel.create(context = app, settings = app.settings)
                }
            }
        }
        val viewModel = viewModel<RaceViewModel>(factory = viewModelFactory)
        val onOpenRaceDetail = remember(navController) {
            { id: Long ->
                // With nothing below this entry, re-root the back stack to Home
                // so backing out of race detail lands on Home.
                val hasNoPreviousEntry = navController.previousBackStackEntry == null
                if (hasNoPreviousEntry) {
                    navController.navigate("home") {
                        // Popping up to the graph id inclusively empties the stack, so Home
                        // becomes the root and detail is pushed above it, giving home, detail.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                    navController.navigate(Routes.raceDetail(id))
                } else {
                    // Replace "race" in back stack so back from detail
                    // doesn't return to the race screen.
                    navController.navigate(Routes.raceDetail(id)) {
                        // With a stack of home, race, this leaves home, so the result is home,
                        // detail.
                        popUpTo("race") { inclusive = true }
                    }
                }
            }
        }
        val onGoHome = remember(navController) {
            {
                navController.navigate("home") {
                    // This is the same full clear used above, so Home ends up alone on the stack.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }
        RaceScreen(
            onDone = onOpenRaceDetail,
            onExit = onGoHome,
            viewModel = viewModel,
        )
    }
}
