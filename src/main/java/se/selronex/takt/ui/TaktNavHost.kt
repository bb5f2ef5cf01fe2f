/*
 * Builds the app's navigation graph and a busy signal for the erg test. TaktNavHost keeps one nav
 * controller and hands it, with the application object, to every destination, and each route name
 * maps to one screen. A requested start destination is pushed once, on top of "home". ergTestBusy
 * merges four RecordingController flows into one boolean that only emits when the value changes.
 */
package se.selronex.takt.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import se.selronex.takt.TaktApp
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RecordingController

/** The top-level navigation graph. */
@Composable
fun TaktNavHost(startDestination: String = "home") {
    val navController = rememberNavController()
    val context = LocalContext.current
    // The application context is cast to TaktApp, which throws if the application is any other
    // class.
    val app = context.applicationContext as TaktApp

    // A start destination other than "home" is honoured once, by navigating after the
    // graph exists.
    var initialPushed by rememberSaveable { mutableStateOf(false) }
    // The effect is keyed on Unit, so it runs when the host first enters composition. The saveable
    // flag stops a second push after the activity is recreated.
    LaunchedEffect(Unit) {
        if (!initialPushed) {
            initialPushed = true
            if (startDestination != "home") {
                // launchSingleTop avoids stacking a second copy if that route is already on top.
                navController.navigate(startDestination) { launchSingleTop = true }
            }
        }
    }

    // The graph always starts at "home", so a pushed start destination sits above it and back
    // returns to home.
    NavHost(navController = navController, startDestination = "home") {
        // Some destinations are objects invoked with the composable's scope and back-stack entry.
        // Others supply a content extension called inside with.
        composable("home") { HomeDestination(app, navController)(this, it) }
        composable("row") { RowRoute(app, navController, it) }
        // step defaults to -2 when not given; seed is an optional string.
        composable(
            "piece?step={step}&seed={seed}",
            arguments = listOf(
                navArgument("step") { type = NavType.IntType; defaultValue = -2 },
                navArgument("seed") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { entry -> with(PieceSetupRouteContent(navController, app)) { content(entry) } }
        // The id segment is read as a Long, so "workout/42" gives id 42.
        composable(
            "workout/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType }),
        ) { entry -> with(WorkoutEditorRouteContent(app, navController)) { content(entry) } }
        composable("history") { HistoryDestination(app, navController)(this, it) }
        composable(
            "session/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType }),
        ) { SessionDetailDestination(app, navController)(this, it) }
        composable("racesetup") { RaceSetupDestination(app, context, navController)(this, it) }
        // The bare "race" route is separate from "race/{id}", which carries the id of a race to
        // show.
        composable("race") { RaceDestination(app, navController)(this, it) }
        composable(
            "race/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType }),
        ) { RaceDetailDestination(app, navController)(this, it) }
        composable("settings") { entry -> with(SettingsDestinationContent(app, navController)) { Content(entry) } }
        composable("licence") { entry -> with(LicenceDestinationContent(navController)) { Content(entry) } }
        composable("diagnostics") { entry -> with(DiagnosticsDestinationContent(app, navController)) { Content(entry) } }
        composable("ergtest") { ErgTestRoute(context, app, navController, it) }
        composable("stroke") { StrokeRoute(app, navController, it) }
        composable("coach") { CoachRoute(app, navController, it) }
    }
}

/**
 * True while the erg is otherwise in use: attached without an erg connection, a race in
 * progress, or a session recording.
 */
internal fun ergTestBusy(): Flow<Boolean> =
    combine(
        RecordingController.attached,
        RecordingController.race,
        RecordingController.ergConnection,
        RecordingController.state,
    ) { attached, race, connection, rec ->
        (attached && connection == null) || race != null || rec.session == SessionState.RECORDING
    }.distinctUntilChanged()
