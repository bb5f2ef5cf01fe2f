/*
 * Builds the home screen for one navigation entry. It gets a HomeViewModel made from the app's
 * settings and its session and workout DAOs, and turns each home action into a navigation call on
 * the shared controller.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.ui.home.HomeScreen
import se.selronex.takt.ui.home.HomeViewModel

internal class HomeDestination(
  private val app: TaktApp,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    @Suppress("UnusedParameter") entry: NavBackStackEntry,
  ) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner on
    // recomposition. The initializer runs only when none exists, so HomeViewModel.create is not
    // repeated while this entry stays alive.
    val vm: HomeViewModel = viewModel(
      factory = viewModelFactory {
        initializer {
          HomeViewModel.create(
            app.settings, app.db.sessionDao(), app.db.workoutDao(),
          )
        }
      },
    )
    // Row, race setup and race navigate with launchSingleTop, so a tap while that route is already
    // on top reuses it rather than stacking a copy. History, settings and coach have no such
    // guard.
    val onStartRow = { navController.navigate("row") { launchSingleTop = true } }
    val onHistory = { navController.navigate("history") }
    val onSettings = { navController.navigate("settings") }
    val onCoach = { navController.navigate("coach") }
    val onRaceSetup = { navController.navigate("racesetup") { launchSingleTop = true } }
    val onStartRace = { navController.navigate("race") { launchSingleTop = true } }
    fun openSession(id: Long) {
      navController.navigate(Routes.session(id))
    }
    fun openWorkout(id: Long) {
      navController.navigate(Routes.workout(id))
    }
    // onErgStarted pushes "row" first and the piece route above it, so popping the piece returns
    // to the row screen.
    HomeScreen(
      onRow = onStartRow,
      onHistory = onHistory,
      onSettings = onSettings,
      onCoach = onCoach,
      onRace = onRaceSetup,
      onSession = { id -> openSession(id) },
      onWorkout = { id -> openWorkout(id) },
      viewModel = vm,
      onBackToRace = onStartRace,
      onErgStarted = {
        navController.navigate("row") { launchSingleTop = true }
        navController.navigate(Routes.piece()) { launchSingleTop = true }
      },
    )
  }
}
