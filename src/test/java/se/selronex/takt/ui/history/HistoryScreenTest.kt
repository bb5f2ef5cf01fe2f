/*
 * Checks that the history list shows one stored session and one race, and that swipe-to-delete can
 * be undone. The view model is built directly on the app's DAOs and scope and handed to
 * HistoryScreen. activityRule from the session tests registers the host activity and clears the
 * FileProvider cache. A swipe hides the row at once, but the stored session stays until
 * main-looper time passes without Undo.
 */
package se.selronex.takt.ui.history

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.ui.session.activityRule
import se.selronex.takt.ui.session.app
import se.selronex.takt.ui.session.storeSession

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    /**
     * This is not a rule by itself. It is wrapped by activityRule so the host activity is
     * registered before the compose rule launches it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules = activityRule(compose)

    @Test
    fun listsSessionsAndRacesAndDeletesWithUndo() {
        val dao = app.db.sessionDao()
        val id = storeSession()
        // A race with no lanes, inserted directly so the race row has something to list.
        runBlocking { app.db.raceDao().insertRace(RaceEntity(startMillis = 1_000, goalType = "DISTANCE", goalValue = 500, countdownSeconds = 5, endMillis = 90_000)) }
        // Built on the same DAOs the rows were stored through, so its flows see them.
        val vm = HistoryViewModel(dao, app.db.raceDao(), app.appScope)
        // The three empty lambdas mean no navigation happens during the test.
        compose.setContent { HistoryScreen({}, {}, {}, vm) }
        // waitUntil lets the first database load finish before the counts are checked.
        compose.waitUntil { compose.onAllNodesWithTag(SessionRowTags.ROW).fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithTag(RaceRowTags.ROW).assertCountEquals(1)

        // Swiped away and undone: the row returns and the commit delay passes without a delete.
        compose.onNodeWithTag(SessionRowTags.ROW).performTouchInput { swipeLeft() }
        // The row is gone immediately after the swipe, before any delete reaches the database.
        compose.onAllNodesWithTag(SessionRowTags.ROW).assertCountEquals(0)
        compose.onNodeWithText("Undo").performClick()
        compose.onAllNodesWithTag(SessionRowTags.ROW).assertCountEquals(1)
        // Runs five seconds of queued main-looper work. The session must still be stored
        // afterwards, so Undo cancelled the pending delete.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertNotNull(runBlocking { dao.session(id) })

        // Swiped away and left: deleted once the delay is over.
        compose.onNodeWithTag(SessionRowTags.ROW).performTouchInput { swipeLeft() }
        // Each poll advances the looper by a second and then checks the database. waitUntil's
        // default timeout bounds how long this can take.
        compose.waitUntil {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            runBlocking { dao.session(id) } == null
        }
        // After the commit the list stays empty, so the row does not come back from the database
        // flow.
        compose.onAllNodesWithTag(SessionRowTags.ROW).assertCountEquals(0)
    }
}
