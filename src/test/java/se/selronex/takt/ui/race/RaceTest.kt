/*
 * Runs the whole app from MainActivity with the demo source and drives race setup and the race
 * screen by test tags, reading progress from RecordingController.race. Robolectric only records
 * service starts, so deliver hands each sent intent to one RecordingService controller that is
 * built once and then reused. until advances the main looper and the compose clock together and
 * sleeps for real between polls. The first test runs two lanes to METERS and checks the stored,
 * ranked result and its deletion. The second checks the start guards and the stop confirmation.
 */
package se.selronex.takt.ui.race

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.record.DemoLanes
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.RecordingService

/** Races of two demo lanes set up, run or stopped on the screens, and a result ranked and deleted, on the app's recorder and database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class RaceTest {
    /**
     * The application Robolectric creates, whose settings, database and permissions the app under
     * test uses.
     */
    private val app: TaktApp = ApplicationProvider.getApplicationContext()

    /**
     * No content of its own. It attaches to the activity that ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private var activity: ActivityScenario<MainActivity>? = null
    /**
     * Built by the first deliver() and reused by later ones.
     */
    private var service: ServiceController<RecordingService>? = null

    @After
    fun close() {
        // Both calls are null-safe because a test may fail before either is set.
        activity?.close()
        service?.destroy()
    }

    /** Hands the service the intent the app sent, as the system does. */
    private fun deliver() {
        // nextStartedService removes the oldest recorded start. The first delivery builds and
        // creates the service, and later ones reuse it with withIntent, so one instance receives
        // every command, as a running service would.
        val intent = shadowOf(app).nextStartedService
        (service?.withIntent(intent) ?: Robolectric.buildService(RecordingService::class.java, intent).create()
            .also { service = it }).startCommand(0, 0)
    }

    /** Moves the phone's clock on, giving the service's threads real time too, until [done]. */
    private fun until(what: String, stepMillis: Long = 100, done: () -> Boolean) {
        // Up to 1200 rounds. At the default 100 ms that is 120 s of looper and compose time; at
        // 500 ms it is 600 s. Advancing both clocks keeps coroutines posted to the looper and
        // Compose's frame clock in step.
        repeat(1_200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            compose.mainClock.advanceTimeBy(stepMillis)
            Thread.sleep(20)
        }
        // Names what was awaited, so a timeout says which stage stalled.
        fail("Timed out waiting for $what")
    }

    /**
     * Null while no race exists.
     */
    private fun phase() = RecordingController.race.value?.phase

    /**
     * True only when every lane, not just the leader, has passed the mark. The !! requires a race
     * to exist.
     */
    private fun lanesPast(meters: Double) = RecordingController.race.value!!.lanes.all { it.snapshot.distanceM > meters }

    /** Waits until every lane is [meters] past where the lane in front is now. */
    private fun rowOn(meters: Double) {
        // The leader's distance is read once. For example, with the leader at 42 m and meters at
        // 10, it waits until every lane exceeds 52 m.
        val rowed = RecordingController.race.value!!.lanes.maxOf { it.snapshot.distanceM }
        // Steps are 500 ms so the demo lanes cover distance in fewer polls.
        until("the lanes $meters m on", stepMillis = 500) { lanesPast(rowed + meters) }
    }

    /** The text a lane's row shows, found by the lane's name. */
    private fun lane(name: String) =
        compose.onNode(hasTestTag(LaneRowTags.ROW) and hasText(name, substring = true))
            .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * Uses a non-throwing lookup, so it can be polled while the screen is still changing.
     */
    private fun shows(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** The app started, Race on home, both demo lanes picked, a [METERS] goal and a 3 s countdown. */
    private fun setUpTwoDemoLanes() {
        // The demo source is set before launch, so race setup lists the demo lanes.
        runBlocking { app.settings.setDemoSource(true) }
        activity = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(app.getString(R.string.home_race)).performClick()
        // The second lane's tag appearing means both demo lanes are listed.
        until("the demo lanes") { shows(erg(2)) }
        (1..2).forEach { compose.onNodeWithTag(erg(it)).performClick() }
        // onNode needs exactly one node with a set-text action, so setup must have a single
        // editable field. The goal becomes "100".
        compose.onNode(hasSetTextAction()).performTextReplacement("$METERS")
        // Picks the countdown option whose label is formatted with 3 seconds.
        compose.onNodeWithText(app.getString(R.string.race_countdown_seconds, 3)).performClick()
    }

    /**
     * A lane's setup tag is the prefix followed by the demo lane's address, for lane 1 or 2.
     */
    private fun erg(lane: Int) = RaceSetupTags.ERG_PREFIX + DemoLanes.address(lane)

    /** Starts the race set up, waits on the race screen for both lanes to connect, then taps Go. */
    private fun startAndGo() {
        // Start sends an intent to the service, and deliver() runs it.
        compose.onNodeWithTag(RaceSetupTags.START).performClick()
        deliver()
        until("the race screen, both lanes connected") {
            // Requires exactly two lanes in the CONNECTED state as well as the Go button.
            shows(RaceScreenTags.GO) && RecordingController.race.value?.lanes?.count { it.link == ErgLink.CONNECTED } == 2
        }
        compose.onAllNodesWithTag(LaneRowTags.ROW).assertCountEquals(2)
        compose.onNodeWithTag(RaceScreenTags.GO).performClick()
        // Go also reaches the service through a started intent, delivered here.
        deliver()
    }

    @Test
    fun raceOfTwoDemoLanesRunsToItsDistanceThenItsResultIsRankedAndDeleted() {
        // The permission is granted first. The second test shows the start is refused without it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        setUpTwoDemoLanes()
        startAndGo()
        until("the countdown") { phase() == RacePhase.COUNTDOWN }
        // The badge shows the countdown string in upper case.
        compose.onNodeWithTag(RaceScreenTags.BADGE).assertTextEquals(app.getString(R.string.race_countdown).uppercase())
        // Both lanes past 5 m means each row already shows moving figures before the snapshot
        // below.
        until("both lanes rowing") { phase() == RacePhase.RUNNING && lanesPast(5.0) }
        val lanes = (1..2).map { app.getString(R.string.race_demo_lane, it) }
        // Each row's text is read before 10 more metres are rowed and compared afterwards, so the
        // rows must update live.
        val before = lanes.map(::lane)
        rowOn(10.0)
        lanes.forEachIndexed { i, name -> assertNotEquals(before[i], lane(name)) }

        // The result rows appear once the race ends and the app moves to its result.
        until("the result", stepMillis = 500) { shows(RaceDetailTags.ROW) }
        // single() fails unless exactly one race is stored.
        val id = runBlocking { app.db.raceDao().races().first() }.single().id
        val detail = runBlocking { app.db.raceDao().detail(id) }!!
        // Every lane reached at least the 100 m goal.
        assertTrue(detail.lanes.all { it.distanceM >= METERS })
        // Ranked by finish time: the row of the first lane home comes first.
        val rows = compose.onAllNodesWithTag(RaceDetailTags.ROW).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Each displayed row is mapped to the one lane name it contains. single() fails if a row
        // contains neither name or both.
        assertEquals(detail.lanes.sortedBy { it.finishMillis }.map { it.name }, rows.map { row -> lanes.single { it in row } })
        compose.onNodeWithTag(RaceChartTags.CHART).assertExists()

        compose.onNodeWithTag(RaceDetailTags.DELETE).performClick()
        // The delete needs a confirmation before it happens.
        compose.onNodeWithText(app.getString(R.string.race_delete_confirm)).performClick()
        until("home again") { compose.onAllNodesWithText(app.getString(R.string.home_workout_new)).fetchSemanticsNodes().isNotEmpty() }
        // After returning home, the race is gone from the database.
        assertNull(runBlocking { app.db.raceDao().detail(id) })
    }

    @Test
    fun oneLaneOrNoBluetoothStartsNothingAndStopAsksFirst() {
        setUpTwoDemoLanes()
        // Deselecting lane 2 leaves one lane, and Start turns off. The next tap selects it again.
        compose.onNodeWithTag(erg(2)).performClick()
        compose.onNodeWithTag(RaceSetupTags.START).assertIsNotEnabled()
        compose.onNodeWithTag(erg(2)).performClick()
        // Without the Bluetooth permission the controller refuses the race.
        compose.onNodeWithTag(RaceSetupTags.START).performClick()
        // The failure message shows and setup stays open, since its Start button is still there.
        compose.onNodeWithText(app.getString(R.string.race_start_failed)).assertExists()
        compose.onNodeWithTag(RaceSetupTags.START).assertExists()

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // With the permission granted, the same setup now starts the race.
        startAndGo()
        until("the start") { phase() == RacePhase.RUNNING }
        compose.onNodeWithTag(RaceScreenTags.STOP).performClick()
        // Cancelling the dialog must leave the race running while the lanes row 3 m more.
        compose.onNodeWithText(app.getString(R.string.race_stop_cancel)).performClick()
        rowOn(3.0)
        assertEquals(RacePhase.RUNNING, phase())
        compose.onNodeWithTag(RaceScreenTags.STOP).performClick()
        // The confirm text is matched only inside a dialog, in case the same text appears
        // elsewhere on screen.
        compose.onNode(hasText(app.getString(R.string.race_stop_confirm)) and hasAnyAncestor(isDialog())).performClick()
        // The confirmed stop reaches the service as another started intent.
        deliver()
        until("the stopped race's result") { shows(RaceDetailTags.ROW) }
    }

    private companion object {
        /**
         * The distance goal typed into setup, and the minimum each stored lane must reach.
         */
        const val METERS = 100
    }
}
