/*
 * Renders the piece-setup destination, using the "step" and "seed" arguments to decide between
 * editing a workout step and setting up a piece for recording. An edit index of 0 or more with no
 * decodable seed pops straight back. Outside editing, the screen returns to "row" whenever the
 * recording session is not RECORDING. A confirmed result is encoded together with its index and
 * stored under "workoutStep" on the previous entry's savedStateHandle before popping.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.data.WorkoutJson
import se.selronex.takt.record.RecordingController
import se.selronex.takt.ui.piece.PieceSetupScreen
import se.selronex.takt.ui.piece.PieceSetupViewModel

internal class PieceSetupRouteContent(
    private val navController: NavHostController,
    private val app: TaktApp,
) {
    @Composable
    fun AnimatedContentScope.content(backStackEntry: NavBackStackEntry) {
        // -2 when no step index was passed
        val indexArg = backStackEntry.arguments?.getInt("step") ?: -2
        val seed = backStackEntry.arguments?.getString("seed")?.let(WorkoutJson::decodeStep)
        // Editing an existing step needs its seed, so without one the route pops and composes
        // nothing further.
        if (indexArg >= 0 && seed == null) {
            LaunchedEffect(Unit) { navController.popBackStack() }
            return
        }
        val recState by RecordingController.state.collectAsState()
        // Index -1 (add from the workout editor) still counts as editing, so only the -2 case is
        // tied to recording. The button reads as save only for indexes 0 or more.
        val editing = indexArg != -2
        LaunchedEffect(recState.session, editing) {
            if (!editing && recState.session != SessionState.RECORDING) {
                navController.popBackStack("row", inclusive = false)
            }
        }
        // The view model lives as long as this back stack entry, so the seed only takes effect on
        // the first creation.
        val vm: PieceSetupViewModel = viewModel {
            PieceSetupViewModel.create(app.settings, app.db.workoutDao(), app.appScope, seed)
        }
        PieceSetupScreen(
            onArmed = { navController.popBackStack("row", inclusive = false) },
            viewModel = vm,
            adding = editing,
            editing = indexArg >= 0,
        ) { result ->
            navController.previousBackStackEntry?.savedStateHandle
                ?.set("workoutStep", WorkoutJson.encodeStepResult(indexArg, result))
            navController.popBackStack()
        }
    }
}
