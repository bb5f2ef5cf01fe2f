package se.selronex.takt.ui.race

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.record.DemoLanes
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.RecordingService
import se.selronex.takt.ui.RaceDestination
import se.selronex.takt.ui.RaceDetailDestination
import se.selronex.takt.ui.RaceSetupDestination
import se.selronex.takt.ui.theme.TaktTheme

/** Races of two demo lanes set up, run or stopped on the screens, and a result ranked and deleted, on the app's recorder and database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class RaceTest {
    private val app: TaktApp = ApplicationProvider.getApplicationContext()

    /** createComposeRule's ComponentActivity is declared by ui-test-manifest, which the app's manifest lacks. */
    @get:Rule(order = 0)
    val hostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private lateinit var nav: NavHostController
    private var service: ServiceController<RecordingService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    /** The race routes as TaktNavHost declares them, above a stand-in home; opens [route]. */
    private fun open(route: String) {
        compose.setContent {
            nav = rememberNavController()
            TaktTheme {
                NavHost(nav, startDestination = "home") {
                    composable("home") {}
                    composable("racesetup") { RaceSetupDestination(app, app, nav)(this, it) }
                    composable("race") { RaceDestination(app, nav)(this, it) }
                    composable("race/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                        RaceDetailDestination(app, nav)(this, it)
                    }
                }
            }
        }
        compose.runOnIdle { nav.navigate(route) }
        compose.mainClock.advanceTimeBy(1_000)
    }

    /** Hands the service the intent the app sent, as the system does. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        (service?.withIntent(intent) ?: Robolectric.buildService(RecordingService::class.java, intent).create()
            .also { service = it }).startCommand(0, 0)
    }

    /** Moves the phone's clock on, giving the service's threads real time too, until [done]. */
    private fun until(what: String, stepMillis: Long = 100, done: () -> Boolean) {
        repeat(1_200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            compose.mainClock.advanceTimeBy(stepMillis)
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    private fun phase() = RecordingController.race.value?.phase

    private fun lanesPast(meters: Double) = RecordingController.race.value!!.lanes.all { it.snapshot.distanceM > meters }

    /** The text a lane's row shows, found by the lane's name. */
    private fun lane(name: String) =
        compose.onNode(hasTestTag(LaneRowTags.ROW) and hasText(name, substring = true))
            .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /** Race setup with both demo lanes picked, a [METERS] goal and a 3 s countdown. */
    private fun setUpTwoDemoLanes() {
        runBlocking { app.settings.setDemoSource(true) }
        open("racesetup")
        until("the demo lanes") { compose.onAllNodesWithTag(erg(2)).fetchSemanticsNodes().isNotEmpty() }
        (1..2).forEach { compose.onNodeWithTag(erg(it)).performClick() }
        compose.onNode(hasSetTextAction()).performTextReplacement("$METERS")
        compose.onNodeWithText(app.getString(R.string.race_countdown_seconds, 3)).performClick()
    }

    private fun erg(lane: Int) = RaceSetupTags.ERG_PREFIX + DemoLanes.address(lane)

    /** Starts the race set up, waits on the race screen for both lanes to connect, then taps Go. */
    private fun startAndGo() {
        compose.onNodeWithTag(RaceSetupTags.START).performClick()
        deliver()
        until("the race screen, both lanes connected") {
            nav.currentDestination?.route == "race" &&
                RecordingController.race.value?.lanes?.count { it.link == ErgLink.CONNECTED } == 2
        }
        compose.onAllNodesWithTag(LaneRowTags.ROW).assertCountEquals(2)
        compose.onNodeWithTag(RaceScreenTags.GO).performClick()
        deliver()
    }

    @Test
    fun raceOfTwoDemoLanesRunsToItsDistanceThenItsResultIsRankedAndDeleted() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        setUpTwoDemoLanes()
        startAndGo()
        until("the countdown") { phase() == RacePhase.COUNTDOWN }
        compose.onNodeWithTag(RaceScreenTags.BADGE).assertTextEquals(app.getString(R.string.race_countdown).uppercase())
        until("both lanes rowing") { phase() == RacePhase.RUNNING && lanesPast(5.0) }
        val lanes = (1..2).map { app.getString(R.string.race_demo_lane, it) }
        val before = lanes.map(::lane)
        until("both lanes further on", stepMillis = 500) { lanesPast(20.0) }
        lanes.forEachIndexed { i, name -> assertNotEquals(before[i], lane(name)) }

        until("the result", stepMillis = 500) { nav.currentDestination?.route == "race/{id}" }
        val id = nav.currentBackStackEntry!!.arguments!!.getLong("id")
        val detail = runBlocking { app.db.raceDao().detail(id) }!!
        assertTrue(detail.lanes.all { it.distanceM >= METERS })
        // Ranked by finish time: the row of the first lane home comes first.
        val rows = compose.onAllNodesWithTag(RaceDetailTags.ROW).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(detail.lanes.sortedBy { it.finishMillis }.map { it.name }, rows.map { row -> lanes.single { it in row } })
        compose.onNodeWithTag(RaceChartTags.CHART).assertExists()

        compose.onNodeWithTag(RaceDetailTags.DELETE).performClick()
        compose.onNodeWithText(app.getString(R.string.race_delete_confirm)).performClick()
        until("the race deleted") { nav.currentDestination?.route == "home" }
        assertNull(runBlocking { app.db.raceDao().detail(id) })
    }

    @Test
    fun oneLaneOrNoBluetoothStartsNothingAndStopAsksFirst() {
        setUpTwoDemoLanes()
        compose.onNodeWithTag(erg(2)).performClick()
        compose.onNodeWithTag(RaceSetupTags.START).assertIsNotEnabled()
        compose.onNodeWithTag(erg(2)).performClick()
        // Without the Bluetooth permission the controller refuses the race.
        compose.onNodeWithTag(RaceSetupTags.START).performClick()
        compose.onNodeWithText(app.getString(R.string.race_start_failed)).assertExists()
        assertEquals("racesetup", nav.currentDestination?.route)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        startAndGo()
        until("the start") { phase() == RacePhase.RUNNING }
        compose.onNodeWithTag(RaceScreenTags.STOP).performClick()
        compose.onNodeWithText(app.getString(R.string.race_stop_cancel)).performClick()
        until("a while on") { lanesPast(3.0) }
        assertEquals(RacePhase.RUNNING, phase())
        compose.onNodeWithTag(RaceScreenTags.STOP).performClick()
        compose.onNode(hasText(app.getString(R.string.race_stop_confirm)) and hasAnyAncestor(isDialog())).performClick()
        deliver()
        until("the stopped race's result") { nav.currentDestination?.route == "race/{id}" }
    }

    private companion object {
        const val METERS = 100
    }
}
