/*
 * Drives the real app from MainActivity under Robolectric, tapping labels read from string
 * resources and waiting until a string that only the expected screen shows appears. open taps a
 * label and back fires the activity's back dispatcher. Both then wait up to five seconds for a
 * marker string, so every step checks the route it reached. Tests that need stored data insert it
 * through the app's DAOs before launch. The recording test starts the controller and hands the
 * service its recorded intent before launching, and close tears down the activity and any service
 * after each test.
 */
package se.selronex.takt.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import se.selronex.takt.MainActivity
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.RecordingService
import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.data.entities.RaceLaneEntity
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.ui.history.RaceRowTags
import se.selronex.takt.ui.history.SessionRowTags
import se.selronex.takt.ui.race.RaceDetailTags

/** The app started from MainActivity, as the host starts it, and moved between its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class NavigationTest {
    /**
     * The application Robolectric creates. Its db and settings are the ones MainActivity reads, so
     * rows inserted through it are what the screens show.
     */
    private val app: TaktApp = ApplicationProvider.getApplicationContext()

    /**
     * An empty compose rule sets no content of its own. It finds the Compose hierarchy of whatever
     * activity ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until launch() runs, so close() only closes an activity that was started.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    private fun launch() {
        // Launching goes through the normal activity start, so the app opens on whatever start
        // screen its own logic picks.
        activity = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Set only by the recording test. It is destroyed after each test so the service does not
     * carry over into the next one.
     */
    private var service: ServiceController<RecordingService>? = null

    @After
    fun close() {
        // Both calls are null-safe because each test sets only what it uses.
        activity?.close()
        service?.destroy()
    }

    /**
     * Strings come from the app's resources, so label changes in resources do not break the
     * lookups.
     */
    private fun text(id: Int) = app.getString(id)

    /**
     * Waits for idle first so recomposition from the last action has finished. Fetching all
     * matching nodes gives an empty list rather than an error when the text is absent or appears
     * more than once.
     */
    private fun shows(id: Int): Boolean {
        compose.waitForIdle()
        return compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(id: Int, expect: Int) {
        compose.waitForIdle()
        // When a label appears on several nodes, the last one found in the tree is the one tapped.
        compose.onAllNodesWithText(text(id)).onLast().performClick()
        // waitUntil throws if the marker is not shown within 5000 ms, so a tap that reaches the
        // wrong screen fails here.
        compose.waitUntil(5_000) { shows(expect) }
    }

    private fun back(expect: Int) {
        // Going through the dispatcher, as the system back key does, runs any back callbacks the
        // screens registered. onActivity runs it on the activity's thread.
        activity!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { shows(expect) }
    }

    /** Runs the main looper, giving the service's threads real time too, until the recording is live. */
    private fun untilRecording() {
        // Robolectric's main looper is paused, so each round advances it by 100 ms, while the real
        // 20 ms sleep lets the service's background threads make progress. At most 100 rounds give
        // about 10 s of looper time.
        for (step in 1..100) {
            if (RecordingController.state.value.session == SessionState.RECORDING) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Fails the test if the loop ran out without the session reaching RECORDING.
        assertEquals(SessionState.RECORDING, RecordingController.state.value.session)
    }

    @Test
    fun eachRouteOpensItsScreen() {
        launch()
        // The first wait gets ten seconds, twice what later steps get, because app startup and the
        // first frame happen here.
        compose.waitUntil(10_000) { shows(R.string.home_workout_new) }
        // Each call pairs the label tapped with a string that only the reached screen shows. For
        // example, settings must show the erg test entry.
        open(R.string.home_settings, expect = R.string.settings_erg_test)
        // The licence screen is expected to show its failure text in this environment.
        open(R.string.settings_licence, expect = R.string.settings_licence_failed)
        back(R.string.settings_erg_test)
        open(R.string.settings_diagnostics, expect = R.string.diag_app_log)
        back(R.string.settings_erg_test)
        open(R.string.settings_erg_test, expect = R.string.ergtest_no_erg)
        back(R.string.settings_erg_test)
        // The second back in a row returns from settings to home.
        back(R.string.home_workout_new)
        open(R.string.home_coach, expect = R.string.coach_hint)
        back(R.string.home_workout_new)
        open(R.string.home_race, expect = R.string.race_setup_title)
        back(R.string.home_workout_new)
        open(R.string.home_workout_new, expect = R.string.workout_editor_title)
        back(R.string.home_workout_new)
    }

    @Test
    fun storedSessionAndRaceOpenFromHistory() {
        // runBlocking commits both rows before the activity starts, so the history list reads them
        // on its first query.
        runBlocking {
            // A 2000 m session whose end is 600 000 ms after its start, equal to its movingMillis.
            app.db.sessionDao().insertSession(
                SessionEntity(
                    startMillis = 1_700_000_000_000, endMillis = 1_700_000_600_000, state = "stopped",
                    distanceM = 2_000.0, movingMillis = 600_000, strokes = 200, avgRateSpm = 20.0,
                    avgSplitSec = 150.0, avgHeartRate = null, maxHeartRate = null, notes = null,
                ),
            )
            // A race with one lane. The race lasts 100 000 ms, end minus start, which matches the
            // lane's finishMillis.
            app.db.raceDao().save(
                RaceEntity(startMillis = 1_700_001_000_000, goalType = "DISTANCE", goalValue = 500, countdownSeconds = 5, endMillis = 1_700_001_100_000),
                listOf(RaceLaneEntity(raceId = 0, address = "demo-1", name = "Lane 1", kind = null, finishMillis = 100_000, distanceM = 500.0, avgPaceSec = 100.0, avgRate = 28, strokes = 46, position = 1, falseStart = false)),
            ) { emptyList() }
        }
        launch()
        compose.waitUntil(10_000) { shows(R.string.home_all_sessions) }
        open(R.string.home_all_sessions, expect = R.string.history_title)
        // Only one session was inserted, so the first row is that session.
        compose.onAllNodesWithTag(SessionRowTags.ROW).onFirst().performClick()
        // The chart section heading is used as the sign that the session detail screen opened.
        compose.waitUntil(5_000) { shows(R.string.session_section_chart) }
        back(R.string.history_title)
        compose.onAllNodesWithTag(RaceRowTags.ROW).onFirst().performClick()
        // The race detail screen is recognised by its delete button's tag rather than by a string.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag(RaceDetailTags.DELETE).fetchSemanticsNodes().isNotEmpty() }
        back(R.string.history_title)
    }

    @Test
    fun aLiveRecordingOpensOnTheRowScreen() {
        // The demo source is switched on before the controller starts, so the recorder uses it.
        runBlocking { app.settings.setDemoSource(true) }
        // Robolectric only records a started service, so the recorded intent is taken with
        // nextStartedService and the service is built, created and started by hand.
        RecordingController.start(app)
        service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 0)
        untilRecording()
        // The activity is launched only after the session is RECORDING, so it must open straight
        // onto the row screen, which shows Stop.
        launch()
        compose.waitUntil(5_000) { shows(R.string.row_stop) }
        // From the row screen, the piece entry opens piece setup, recognised by its Go label.
        open(R.string.row_piece, expect = R.string.setup_go)
        back(R.string.row_stop)
    }
}
