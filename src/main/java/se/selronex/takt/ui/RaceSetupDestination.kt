/*
 * Renders the race setup screen, creating its view model from the app settings and a lambda that
 * formats a demo lane label. Starting a race moves to the race route and drops setup from the
 * stack. Back simply pops this entry.
 */
package se.selronex.takt.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.ui.race.RaceSetupScreen
import se.selronex.takt.ui.race.RaceSetupViewModel

internal class RaceSetupDestination(
    private val app: TaktApp,
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val viewModelFactory = remember(app, context) {
            viewModelFactory {
                initializer {
                    RaceSetupViewModel(
                        settings = app.settings,
                        demoLaneName = { lane -> app.getString(R.string.race_demo_lane, lane) },
                    )
                }
            }
        }
        val viewModel = viewModel<RaceSetupViewModel>(factory = viewModelFactory)
        val onStartRace = remember(navController) {
            {
                // From home, racesetup the stack becomes home, race, so back from the race screen
                // skips setup.
                navController.navigate("race") {
                    popUpTo("racesetup") { inclusive = true }
                    // When race is already the top entry, a repeated start reuses it instead of
                    // stacking a second copy.
                    launchSingleTop = true
                }
            }
        }
        // The explicit Unit type lets the lambda drop popBackStack's Boolean result.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        RaceSetupScreen(
            onStartRace = onStartRace,
            onBack = onBack,
            viewModel = viewModel,
        )
    }
}
