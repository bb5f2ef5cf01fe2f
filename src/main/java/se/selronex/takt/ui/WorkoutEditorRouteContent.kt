/*
 * Renders the workout editor for the "id" argument and sends step additions and edits to the piece
 * route. Step results come back through this entry's savedStateHandle, and consumeStepResults
 * passes them to the view model, launched once per handle.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.data.WorkoutJson
import se.selronex.takt.ui.workout.WorkoutEditorScreen
import se.selronex.takt.ui.workout.WorkoutEditorViewModel
import se.selronex.takt.ui.workout.consumeStepResults

internal class WorkoutEditorRouteContent(
    private val app: TaktApp,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.content(backStackEntry: NavBackStackEntry) {
        // Without an id argument the destination composes nothing.
        val id = backStackEntry.arguments?.getLong("id") ?: return
        // Keying by id gives each workout its own view model in this entry's store.
        val vm: WorkoutEditorViewModel = viewModel(key = "workout-$id") {
            WorkoutEditorViewModel(app.db.workoutDao(), id)
        }
        val handle = backStackEntry.savedStateHandle
        LaunchedEffect(handle) { vm.consumeStepResults(handle) }
        WorkoutEditorScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
            onAddStep = { navController.navigate(Routes.piece(-1)) },
            onEditStep = { index ->
                val step = vm.state.value.steps.getOrNull(index)
                if (step != null) {
                    navController.navigate(Routes.piece(index, WorkoutJson.encodeStep(step)))
                }
            },
        )
    }
}
