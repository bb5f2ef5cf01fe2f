package se.selronex.takt.ui

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.data.WorkoutJson
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.RecordingService
import se.selronex.takt.ui.piece.PieceSetupTags

/** Piece setup and the workout editor through their routes, on the app's settings, database and recorder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PieceAndWorkoutTest {
    private val app: TaktApp = ApplicationProvider.getApplicationContext()

    /**
     * createComposeRule's ComponentActivity is declared by ui-test-manifest, which the app's manifest
     * lacks. The rule's effects run on a StandardTestDispatcher, so the screens navigate on the main
     * thread after a save or an arm, as in the app; under it (ui-test 1.7) withContext stays on the
     * main thread too, so the app's database takes queries there.
     */
    @get:Rule(order = 0)
    val host = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                RoomDatabase::class.java.getDeclaredField("allowMainThreadQueries").apply { isAccessible = true }
                    .setBoolean(app.db, true)
                base.evaluate()
            }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createComposeRule(StandardTestDispatcher())

    private lateinit var nav: NavHostController
    private var service: ServiceController<RecordingService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    private fun text(id: Int) = app.getString(id)

    /** The rule's dispatcher moves only with its clock: a tap is followed by a second of it. */
    private fun SemanticsNodeInteraction.tap() {
        performClick()
        compose.mainClock.advanceTimeBy(1_000)
    }

    private fun click(id: Int) = compose.onNodeWithText(text(id)).tap()

    /** Moves the clock on until [done], giving the app's own threads real time too. */
    private fun until(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /** The piece and workout routes as TaktNavHost declares them, above a stand-in row screen; opens [route]. */
    private fun open(route: String) {
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "row") {
                composable("row") { Text("row") }
                composable(
                    "piece?step={step}&seed={seed}",
                    arguments = listOf(
                        navArgument("step") { type = NavType.IntType; defaultValue = -2 },
                        navArgument("seed") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { entry -> with(PieceSetupRouteContent(nav, app)) { content(entry) } }
                composable("workout/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    with(WorkoutEditorRouteContent(app, nav)) { content(entry) }
                }
            }
        }
        compose.runOnIdle { nav.navigate(route) }
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun aBadTimeBlocksArmingAndADistancePieceArmedIsWhatTheRecorderArms() {
        runBlocking { app.settings.setDemoSource(true) }
        RecordingController.start(app)
        service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create()
            .apply { startCommand(0, 0) }
        while (RecordingController.state.value.session != SessionState.RECORDING) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        open(Routes.piece())

        // 75 seconds is no m:ss time: the range shows under the field and Go stays off.
        click(R.string.setup_tab_time)
        compose.onNodeWithTag("${PieceSetupTags.TIME_FIELD}-sec").performTextReplacement("75")
        compose.onNodeWithText(app.getString(R.string.setup_range_duration, "0:10", "99:59")).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.setup_go)).assertIsNotEnabled()

        click(R.string.setup_tab_distance)
        compose.onNodeWithText("1000").tap()
        click(R.string.setup_go)
        until { RecordingController.state.value.pieceSpec != null }
        assertEquals(PieceSpec.Distance(1000), RecordingController.state.value.pieceSpec)
        assertEquals(PieceSpec.Distance(1000), runBlocking { app.settings.lastPieceSpec.first() })
        compose.onNodeWithText("row").assertIsDisplayed()
    }

    @Test
    fun aWorkoutBuiltReorderedAndEditedThroughThePieceRouteIsSavedInOrder() {
        open(Routes.workout(0))
        compose.onNodeWithText(text(R.string.workout_name)).performTextInput("Ladder")
        for ((tab, pick) in listOf(null to "500", null to "1000", R.string.setup_tab_time to "10:00")) {
            click(R.string.workout_add_step)
            tab?.let(::click)
            compose.onNodeWithText(pick).tap()
            click(R.string.setup_add)
        }
        // Rests after the three steps from their quick picks.
        listOf("1:00", "2:00", "0:30").forEachIndexed { step, rest -> compose.onAllNodesWithText(rest)[step].tap() }
        // The time step moves up; the first step is edited to 2000 m on the piece route and keeps its rest.
        compose.onAllNodesWithContentDescription(text(R.string.workout_more))[2].tap()
        click(R.string.workout_move_up)
        compose.onNodeWithText("500 m").tap()
        compose.onNodeWithText("2000").tap()
        click(R.string.setup_save)
        click(R.string.workout_save)

        val dao = app.db.workoutDao()
        until { runBlocking { dao.observeAll().first() }.isNotEmpty() }
        val saved = WorkoutJson.toWorkout(runBlocking { dao.observeAll().first() }.single())
        assertEquals("Ladder", saved.name)
        assertEquals(
            listOf(PieceSpec.Distance(2000) to 60, PieceSpec.Time(600_000) to 30, PieceSpec.Distance(1000) to 120),
            saved.steps.map { it.spec to it.restSeconds },
        )
        compose.onNodeWithText("row").assertIsDisplayed()
    }
}
