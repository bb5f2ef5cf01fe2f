package se.selronex.takt.ui.session

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import se.selronex.takt.TaktApp
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.SplitEntity
import se.selronex.takt.data.entities.TrackPointEntity
import se.selronex.takt.strava.StravaAuthActivity
import se.selronex.takt.stubs.StravaStandIn
import se.selronex.takt.ui.row.FieldFormat

internal val app: TaktApp get() = ApplicationProvider.getApplicationContext()

/** The compose rule, after registering its host activity (the app's manifest does not list it). */
internal fun activityRule(compose: AndroidComposeTestRule<*, *>): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)

/** A stopped outing of 1000 m with a three-point track and two 500 m splits. */
internal fun storeSession(): Long = runBlocking {
    val dao = app.db.sessionDao()
    val id = dao.insertSession(
        SessionEntity(
            startMillis = 1_700_000_000_000, endMillis = 1_700_000_240_000, state = "stopped", distanceM = 1000.0,
            movingMillis = 240_000, strokes = 100, avgRateSpm = 25.0, avgSplitSec = 120.0,
            avgHeartRate = null, maxHeartRate = null, notes = null,
        ),
    )
    listOf(59.30 to 18.00, 59.302 to 18.003, 59.304 to 18.006).forEachIndexed { i, (lat, lon) ->
        dao.insertTrackPoint(TrackPointEntity(0, id, 1_700_000_000_000 + i * 120_000L, lat, lon, null, 4.2, 5f, i * 500.0, null, 25, null, null))
    }
    repeat(2) { dao.insertSplit(SplitEntity(0, id, it, it * 120_000L, (it + 1) * 120_000L, 50, 25.0)) }
    id
}

@RunWith(RobolectricTestRunner::class)
class SessionDetailScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules = activityRule(compose)

    private val dao get() = app.db.sessionDao()
    private lateinit var stravaVm: StravaViewModel

    private fun show(id: Long) {
        val vm = SessionDetailViewModel(dao, id, app.appScope)
        val strava = StravaViewModel(dao, app.stravaTokens, app.stravaUploader, app.stravaAuth, id, app.appScope)
        stravaVm = strava
        compose.setContent { SessionDetailScreen(id, {}, {}, vm, strava) }
        compose.waitUntil { compose.onAllNodesWithTag("splitRow").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(5_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        check()
    }

    @Test
    fun showsTheSessionAndStoresBoatAndNotes() {
        val id = storeSession()
        show(id)
        compose.onAllNodesWithText(FieldFormat.formatDistance(1000.0)).onFirst().assertExists()
        compose.onAllNodesWithTag("splitRow").assertCountEquals(2)
        val map = compose.activity.window.decorView.findAll<MapView>().single()
        assertEquals(3, map.overlays.filterIsInstance<Polyline>().single().actualPoints.size)

        compose.onNodeWithText("2x").performClick()
        compose.onNodeWithTag("sessionNotes").performTextInput("Headwind")
        waitFor { runBlocking { dao.session(id) }.let { it?.boat == "2x" && it.notes == "Headwind" } }
    }

    @Test
    fun sharesGpxAndSavesTcx() {
        val id = storeSession()
        show(id)
        compose.onNodeWithTag(SessionActionsTags.SHARE).performClick()
        compose.onNodeWithTag(SessionActionsTags.SHARE_GPX).performClick()
        val shadow = shadowOf(compose.activity)
        waitFor { shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "${app.packageName}.files", uri.scheme to uri.authority)
        val gpx = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertEquals(3, Regex("<trkpt").findAll(gpx).count())

        compose.onNodeWithText("TCX").performClick()
        waitFor { shadow.peekNextStartedActivityForResult() != null }
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        val out = File(app.cacheDir, "picked.tcx")
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        waitFor { out.length() > 0 }
        assertTrue(out.readText().contains("<TrainingCenterDatabase"))
    }

    @Test
    fun connectsAndUploadsToStrava() = StravaStandIn().use { strava ->
        System.setProperty("takt.strava.base", strava.base)
        val id = storeSession()
        show(id)
        fun strava() = compose.onNodeWithTag(SessionActionsTags.SHARE).performClick().let { compose.onNodeWithTag(SessionActionsTags.SHARE_STRAVA) }
        strava().assert(hasText("Connect Strava")).performClick()
        val shadow = shadowOf(compose.activity)
        waitFor { shadow.peekNextStartedActivity() != null }
        // The browser's part: the authorize page sends the app's redirect with a code.
        val page = URL(shadow.nextStartedActivity.data.toString()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        Robolectric.buildActivity(StravaAuthActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).create()
        waitFor { stravaVm.state.value.button == StravaButton.Upload }

        strava().assert(hasText("Upload to Strava")).performClick()
        waitFor { runBlocking { dao.session(id) }!!.stravaUploaded }
        strava().assert(hasText("On Strava")).assertIsNotEnabled()
    }
}

private inline fun <reified T> android.view.View.findAll(): List<T> =
    listOfNotNull(this as? T) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findAll<T>() } } ?: emptyList())
