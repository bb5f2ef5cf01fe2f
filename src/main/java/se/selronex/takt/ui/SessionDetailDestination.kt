/*
 * Shows one stored session whose id comes from the back-stack entry's arguments. Both a session
 * ViewModel and a Strava ViewModel are built from the app's session DAO and its app-wide coroutine
 * scope, and the Strava one also gets the token store, uploader and auth.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.TaktApp
import se.selronex.takt.ui.session.SessionDetailScreen
import se.selronex.takt.ui.session.SessionDetailViewModel
import se.selronex.takt.ui.session.StravaViewModel
import se.selronex.takt.ui.session.launchStravaConnect

internal class SessionDetailDestination(
  private val app: TaktApp,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // With no arguments bundle nothing is drawn. A bundle lacking "id" gives 0 from getLong, not
    // null.
    val id = entry.arguments?.getLong("id") ?: return
    // Keys carry the id, so session 42 uses "session-42" and "strava-42". That keeps the two
    // models apart, with one pair per session.
    val vm: SessionDetailViewModel = viewModel(
      key = "session-$id",
      factory = viewModelFactory {
        initializer {
          SessionDetailViewModel(
            app.db.sessionDao(),
            id,
            app.appScope,
          )
        }
      },
    )
    val stravaVm: StravaViewModel = viewModel(
      key = "strava-$id",
      factory = viewModelFactory {
        initializer {
          StravaViewModel(
            app.db.sessionDao(),
            app.stravaTokens,
            app.stravaUploader,
            app.stravaAuth,
            id,
            app.appScope,
          )
        }
      },
    )
    // Read during composition because the click lambda below cannot access CompositionLocals
    // itself.
    val context = LocalContext.current
    SessionDetailScreen(
      sessionId = id,
      onBack = { navController.popBackStack() },
      // The same connect the screen's Strava button starts: the OAuth page in a Custom Tab.
      onStravaConnect = { stravaVm.connect { url -> launchStravaConnect(context, url) } },
      vm = vm,
      stravaVm = stravaVm,
    )
  }
}
