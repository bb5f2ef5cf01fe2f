/*
 * Runs the home screen through HomeDestination inside a NavHost, and the live RowScreen, on the
 * app's own database, settings and RecordingController. Every route other than home is an empty
 * destination, so a tap only changes the back stack; `route` reads where it went and `tapAndBack`
 * pops it again. The recording tests turn on the demo source and start RecordingService through
 * Robolectric's service controller, which tearDown destroys. `until` repeats three steps: compose
 * idling, a one-second move of the main looper's clock and a short real sleep for the recorder's
 * threads. It fails after 120 rounds, reporting the controller's state.
 */
package se.selronex.takt.ui

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import se.selronex.takt.TaktApp
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.WorkoutJson
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.RecordingService
import se.selronex.takt.ui.history.SessionRowTags
import se.selronex.takt.ui.row.LABEL_TAG
import se.selronex.takt.ui.row.RowScreen
import se.selronex.takt.ui.row.RowViewModel
import se.selronex.takt.ui.row.VALUE_TAG

/** Home through its route and the live row screen, on the app's database, settings and recorder. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeAndRowTest {
    private val app = ApplicationProvider.getApplicationContext<TaktApp>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The activity that hosts the screens, registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)
    private lateinit var nav: NavHostController
    /**
     * Kept so tearDown can destroy a service a test started; it stays null when none was.
     */
    private var service: ServiceController<RecordingService>? = null

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun showApp() = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, "home") {
            // HomeDestination yields the content lambda, which is called with the composable's
            // scope and back stack entry.
            composable("home") { HomeDestination(app, nav)(this, it) }
            for (route in listOf("history", "settings", "coach", "racesetup", "session/{id}", "workout/{id}")) {
                composable(route) {}
            }
        }
    }

    /** Moves the phone's clock on a second at a time, with real time for the recorder's threads, until [done]. */
    private fun until(done: () -> Boolean) {
        // 120 rounds allow up to 120 s of looper time and about 6 s of real sleep.
        repeat(120) {
            compose.waitForIdle()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)
        }
        throw AssertionError("timed out at " + RecordingController.state.value)
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The route shown, its id filled in. */
    private fun route(): String {
        // runOnIdle lets pending navigation settle first; e.g. "session/{id}" with argument "5"
        // gives "session/5", and a missing argument gives "session/".
        val entry = compose.runOnIdle { nav.currentBackStackEntry!! }
        return entry.destination.route!!.replace("{id}", entry.arguments?.getString("id").orEmpty())
    }

    private fun tapAndBack(text: String, long: Boolean = false, scroll: Boolean = true): String {
        val node = compose.onNodeWithText(text)
        (if (scroll) node.performScrollTo() else node).performTouchInput { if (long) longClick() else click() }
        return route().also { compose.runOnIdle { nav.popBackStack() } }
    }

    @Test
    fun homeListsASessionAndAWorkoutAndItsButtonsLeadToTheirRoutes() {
        val id = runBlocking {
            // Positional fields; id 0 lets the DAO assign an id, which the route check then
            // expects.
            app.db.sessionDao().insertSession(SessionEntity(0, 1_700_000_000_000, 1_700_000_600_000, "stopped", 2_345.0, 600_000, 210, 21.0, 128.0, null, null, null))
        }
        val step = WorkoutStep(PieceSpec.Distance(500), 60, Start.NOW, MetronomeMode.OFF)
        // The workout id 0 is likewise assigned by the DAO and returned for the route check.
        val workout = runBlocking { app.db.workoutDao().insert(WorkoutJson.toEntity(Workout(0, "Pyramid", listOf(step)), 0)) }
        showApp()
        // Both lists load from the database asynchronously, so this waits for the workout name and
        // for a session row.
        until { shown("Pyramid") && compose.onAllNodes(hasTestTag(SessionRowTags.ROW)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(SessionRowTags.ROW).performScrollTo().performClick()
        assertEquals("session/$id", route())
        compose.runOnIdle { nav.popBackStack() }
        // A long press on the workout leads to workout/<its id>, while "New workout" leads to
        // workout/0.
        assertEquals("workout/$workout", tapAndBack("Pyramid", long = true))
        assertEquals("workout/0", tapAndBack("New workout"))
        assertEquals("history", tapAndBack("All sessions"))
        assertEquals("racesetup", tapAndBack("Race"))
        assertEquals("coach", tapAndBack("Coach", scroll = false))
        assertEquals("settings", tapAndBack("Settings", scroll = false))

        // Row asks for location and starts the recording service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("Row").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping Row must start the recording service with the START action; nextStartedService
        // removes the intent it returns.
        assertEquals("se.selronex.takt.record.START", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun ergChooserConnectsThePickedOfTwoSavedErgs() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        runBlocking {
            // Two saved ergs, so tapping Connect offers both names and tapping Erg B sends
            // CONNECT_ERG with B's address.
            app.settings.addErg("00:00:00:00:00:01", "Erg A")
            app.settings.addErg("00:00:00:00:00:02", "Erg B")
        }
        showApp()
        until { shown("Connect") }
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Erg B").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals("se.selronex.takt.record.CONNECT_ERG", intent.action)
        assertEquals("00:00:00:00:00:02", intent.getStringExtra("se.selronex.takt.record.ERG_ADDRESS"))
        // ergLastUsed is written after the service is asked to connect, so the test waits for it
        // to read B's address.
        until { runBlocking { app.settings.ergLastUsed.first() } == "00:00:00:00:00:02" }
    }

    /** The value shown on the tile labelled [label]. */
    private fun tile(label: String): String =
        compose.onNode(hasTestTag(VALUE_TAG) and hasAnySibling(hasText(label)), useUnmergedTree = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    @Test
    fun rowOverADemoRecordingPausesResumesAndSavesOnHoldToStop() {
        runBlocking { app.settings.setDemoSource(true) }
        // start(app) only queues the service intent; the test builds the service from that intent
        // and runs startCommand itself.
        RecordingController.start(app)
        service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().also { it.startCommand(0, 0) }
        var saved: Long? = null
        // remember keeps one view model across recompositions, and saved receives the session id
        // the screen reports.
        compose.setContent { RowScreen(onStartPiece = {}, onSessionSelected = { saved = it }, viewModel = remember { RowViewModel.create(app, app.settings) }) }
        until { RecordingController.state.value.session == SessionState.RECORDING && shown("Row") }

        // Row arms an open piece; the tiles follow the demo boat.
        compose.onNodeWithText("Row").performClick()
        until { shown("Pause") }
        // Takes the tile values, then waits until both have changed, which shows the demo data
        // reaching the screen.
        val distance = tile("DIST")
        val rate = tile("RATE")
        until { tile("DIST") != distance && tile("RATE") != rate }

        compose.onNodeWithText("Pause").performClick()
        until { shown("Row") }
        compose.onNodeWithText("Row").performClick()
        until { shown("Pause") }

        // Stop acts on a long press; the saved session is then expected in the database with state
        // "stopped".
        compose.onNodeWithText("Stop").performTouchInput { longClick() }
        until { saved != null }
        assertEquals("stopped", runBlocking { app.db.sessionDao().session(saved!!) }!!.state)
    }

    @Test
    fun aTwoStepWorkoutRowedInDemoShowsEachStepOnTheRowScreen() {
        runBlocking { app.settings.setDemoSource(true) }
        RecordingController.start(app)
        service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().also { it.startCommand(0, 0) }
        compose.setContent { RowScreen(onStartPiece = {}, onSessionSelected = {}, viewModel = remember { RowViewModel.create(app, app.settings) }) }
        until { RecordingController.state.value.session == SessionState.RECORDING }

        // The same step twice, so the screen must show "Step 1 of 2" and then "Step 2 of 2" in
        // turn.
        val step = WorkoutStep(PieceSpec.Time(2_000), 0, Start.NOW, MetronomeMode.OFF)
        RecordingController.armWorkout(Workout(0, "Two", listOf(step, step)))
        until { shown("Step 1 of 2") }
        until { shown("Step 2 of 2") }
    }

    @Test
    fun layoutSheetChangesATileAndTheChangeOutlivesTheScreen() {
        // Raising `screen` changes the key, which throws away the RowScreen and its remembered
        // view model, so the new one must read the layout back from settings.
        var screen by mutableIntStateOf(0)
        compose.setContent {
            key(screen) {
                val viewModel = remember { RowViewModel.create(app, app.settings) }
                RowScreen(onStartPiece = {}, onSessionSelected = {}, viewModel = viewModel)
            }
        }
        until { compose.onAllNodes(hasTestTag("tile_0")).fetchSemanticsNodes().isNotEmpty() }
        // A long press on the first tile opens the layout sheet; the selected RATE entry is tapped
        // and M/S picked in its place.
        compose.onNodeWithTag("tile_0").performTouchInput { longClick() }
        compose.onNode(hasText("RATE") and isSelected()).performClick()
        compose.onNodeWithText("M/S").performScrollTo().performClick()
        // The same matcher is checked again after the screen is rebuilt.
        val first = hasTestTag(LABEL_TAG) and hasAnyAncestor(hasTestTag("tile_0")) and hasText("M/S")
        compose.onNode(first, useUnmergedTree = true).assertExists()
        screen++
        until { compose.onAllNodes(first, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
