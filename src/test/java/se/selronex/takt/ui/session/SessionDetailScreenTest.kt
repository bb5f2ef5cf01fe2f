/*
 * Shares helpers with the other screen tests: the app getter, activityRule and storeSession, which
 * stores one session. SessionDetailScreenTest builds the detail and Strava view models on the
 * app's DAO and services and waits for the split rows before checking anything. It covers the
 * shown figures and map, saving boat and notes, GPX sharing through FileProvider, and connecting
 * and uploading to Strava at the HTTP base given by strava.base. SessionSaveTest runs the screen
 * in a Robolectric activity without the compose rule, clicking through semantics, to see TCX
 * saving end in a toast. tree walks the view hierarchy to find the map and the compose root.
 */
package se.selronex.takt.ui.session

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.SplitEntity
import se.selronex.takt.data.entities.TrackPointEntity
import se.selronex.takt.strava.StravaAuthActivity
import se.selronex.takt.stubs.AndroidKeyStoreStandIn
import se.selronex.takt.stubs.StravaStandIn
import se.selronex.takt.ui.row.FieldFormat

/**
 * A getter, so each access reads the application of the current test, since Robolectric creates a
 * new one for each test.
 */
internal val app: TaktApp get() = ApplicationProvider.getApplicationContext()

/**
 * The compose rule, after registering its host activity (the app's manifest does not list it).
 * FileProvider keeps each authority's roots in a static cache, which would keep the app directories
 * of the test that came first; it is emptied around each test.
 */
internal fun activityRule(compose: AndroidComposeTestRule<*, *>): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    // Calls after() as well, so the cache is empty before the test as well as after it.
    override fun before() {
        // Registers the plain ComponentActivity so the compose rule can launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        after()
    }

    // Reads FileProvider's private static cache by reflection and empties it.
    override fun after() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
}).around(compose)

/** A stopped outing of 1000 m with a three-point track and two 500 m splits. */
internal fun storeSession(): Long = runBlocking {
    val dao = app.db.sessionDao()
    // 1000 m in 240 000 ms gives 120 s per 500 m, matching avgSplitSec. 100 strokes over 4 minutes
    // gives 25 spm, matching avgRateSpm.
    val id = dao.insertSession(
        SessionEntity(
            startMillis = 1_700_000_000_000, endMillis = 1_700_000_240_000, state = "stopped", distanceM = 1000.0,
            movingMillis = 240_000, strokes = 100, avgRateSpm = 25.0, avgSplitSec = 120.0,
            avgHeartRate = null, maxHeartRate = null, notes = null,
        ),
    )
    // Three points 120 000 ms apart, so the last one falls at endMillis. The map test counts them
    // as the polyline's three points.
    listOf(59.30 to 18.00, 59.302 to 18.003, 59.304 to 18.006).forEachIndexed { i, (lat, lon) ->
        dao.insertTrackPoint(TrackPointEntity(0, id, 1_700_000_000_000 + i * 120_000L, lat, lon, null, 4.2, 5f, i * 500.0, null, 25, null, null))
    }
    // Splits 0 and 1 cover 0–120 000 and 120 000–240 000 ms, with 50 strokes each, which adds up
    // to the session's 100.
    repeat(2) { dao.insertSplit(SplitEntity(0, id, it, it * 120_000L, (it + 1) * 120_000L, 50, 25.0)) }
    // The new row id is the value runBlocking returns.
    id
}

@RunWith(RobolectricTestRunner::class)
class SessionDetailScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The rule chain registers the activity before the compose rule starts.
     */
    @get:Rule val rules = activityRule(compose)

    /**
     * A getter, so it reads the current test's database each time.
     */
    private val dao get() = app.db.sessionDao()
    /**
     * Set by show() so the Strava test can poll the view model's button state.
     */
    private lateinit var stravaVm: StravaViewModel

    private fun show(id: Long) {
        val vm = SessionDetailViewModel(dao, id, app.appScope)
        val strava = StravaViewModel(dao, app.stravaTokens, app.stravaUploader, app.stravaAuth, id, app.appScope)
        stravaVm = strava
        compose.setContent { SessionDetailScreen(id, {}, {}, vm, strava) }
        // The split rows appearing means the session's data has loaded.
        compose.waitUntil { compose.onAllNodesWithTag("splitRow").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Each poll runs 100 ms of main-looper work, so coroutines posted there advance, and it fails
     * after five seconds.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(5_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        check()
    }

    @Test
    fun showsTheSessionAndStoresBoatAndNotes() {
        val id = storeSession()
        show(id)
        // The formatted distance can appear on more than one node, so the first is enough.
        compose.onAllNodesWithText(FieldFormat.formatDistance(1000.0)).onFirst().assertExists()
        compose.onAllNodesWithTag("splitRow").assertCountEquals(2)
        // The map is an Android view rather than a compose node, so it is found by walking the
        // window's view tree.
        val map = compose.activity.window.decorView.tree().filterIsInstance<MapView>().single()
        // The polyline holds the three stored track points.
        assertEquals(3, map.overlays.filterIsInstance<Polyline>().single().actualPoints.size)

        compose.onNodeWithText("2x").performClick()
        compose.onNodeWithTag("sessionNotes").performTextInput("Headwind")
        // Passes once both the boat and the notes have been written to the stored session.
        waitFor { runBlocking { dao.session(id) }.let { it?.boat == "2x" && it.notes == "Headwind" } }
    }

    @Test
    fun sharesGpx() {
        val id = storeSession()
        show(id)
        // Scrolling first brings the share button into view before the tap.
        compose.onNodeWithTag(SessionActionsTags.SHARE).performScrollTo().performClick()
        compose.onNodeWithTag(SessionActionsTags.SHARE_GPX).performClick()
        val shadow = shadowOf(compose.activity)
        waitFor { shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        // The chooser wraps the send intent, whose stream extra is the shared file.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file comes from the app's own FileProvider authority, the package name plus
        // ".files".
        assertEquals("content" to "${app.packageName}.files", uri.scheme to uri.authority)
        // Left open: closing a provider's descriptor needs java.io opened to Robolectric on JDK 17.
        val gpx = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // One trkpt per stored track point.
        assertEquals(3, Regex("<trkpt").findAll(gpx).count())
    }

    @Test
    fun connectsAndUploadsToStrava(): Unit = StravaStandIn().use { strava ->
        AndroidKeyStoreStandIn.install()
        // The property is set to strava.base only around the upload steps and cleared in finally,
        // so later tests in the same JVM do not see it.
        System.setProperty("takt.strava.base", strava.base)
        try { connectAndUpload() } finally { System.clearProperty("takt.strava.base") }
    }

    private fun connectAndUpload() {
        val id = storeSession()
        show(id)
        // Each call opens the share menu again and returns the Strava entry.
        fun strava() = compose.onNodeWithTag(SessionActionsTags.SHARE).performScrollTo().performClick().let { compose.onNodeWithTag(SessionActionsTags.SHARE_STRAVA) }
        // Before any tokens exist, the entry offers to connect.
        strava().assert(hasText("Connect Strava")).performClick()
        val shadow = shadowOf(compose.activity)
        waitFor { shadow.peekNextStartedActivity() != null }
        // The browser's part: the authorize page sends the app's redirect with a code.
        val page = URL(shadow.nextStartedActivity.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header keeps the redirect with its code.
        page.instanceFollowRedirects = false
        // The redirect is handed to StravaAuthActivity as a VIEW intent, as a browser would
        // deliver it.
        Robolectric.buildActivity(StravaAuthActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).create()
        // Connecting is finished once the button state is Upload.
        waitFor { stravaVm.state.value.button == StravaButton.Upload }

        strava().assert(hasText("Upload to Strava")).performClick()
        // The snackbar saying so, over the Share button until it goes.
        val onStrava = { compose.onAllNodesWithText("On Strava").fetchSemanticsNodes().size }
        // While the snackbar shows, exactly one node reads "On Strava".
        waitFor { onStrava() == 1 }
        // Ten seconds of compose time pass so the snackbar is dismissed.
        compose.mainClock.advanceTimeBy(10_000)
        waitFor { onStrava() == 0 }
        // Once the upload is done, the entry reads "On Strava" and is disabled.
        strava().assert(hasText("On Strava")).assertIsNotEnabled()
    }
}

/**
 * Saving goes through the screen's own coroutine scope, which the compose test rule would run on
 * worker threads after the file is written, where no toast can show. Here the screen runs in a
 * plain activity, as on a device, and the button is pressed through its semantics.
 */
@RunWith(RobolectricTestRunner::class)
class SessionSaveTest {
    /**
     * Uses no compose rule, so coroutines run as in a plain activity.
     */
    @Test
    fun savesTcxThroughTheDocumentPicker() {
        val id = storeSession()
        val dao = app.db.sessionDao()
        val vm = SessionDetailViewModel(dao, id, app.appScope)
        val strava = StravaViewModel(dao, app.stravaTokens, app.stravaUploader, app.stravaAuth, id, app.appScope)
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SessionDetailScreen(id, {}, {}, vm, strava) }
        // The compose root view implements RootForTest, whose semantics owner gives access to the
        // nodes without a test rule.
        val root = activity.window.decorView.tree().filterIsInstance<RootForTest>().single()
        // Looks through the merged semantics nodes for the first whose text is exactly "TCX", or
        // null while it is not shown.
        fun tcx() = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "TCX" } == true }
        idleUntil { tcx() != null }
        // Runs the node's click action directly, on this thread.
        tcx()!!.config[SemanticsActions.OnClick].action!!.invoke()
        val shadow = shadowOf(activity)
        idleUntil { shadow.peekNextStartedActivity() != null }
        val pick = shadow.nextStartedActivity
        // Saving asks for a document through the create-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        val picked = Uri.parse("content://documents/picked.tcx")
        val out = ByteArrayOutputStream()
        // Writes to the picked URI go into out.
        shadowOf(app.contentResolver).registerOutputStream(picked, out)
        // Returns the picked URI as the picker's OK result.
        shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        // The toast appears once the file has been written.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.session_export_saved), ShadowToast.getTextOfLatestToast())
        // The written file has the TCX root element.
        assertTrue(out.toString(Charsets.UTF_8).contains("<TrainingCenterDatabase"))
    }

    /**
     * Gives up after five seconds of real time without throwing, so a timeout shows up as a failed
     * assertion that follows.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each round runs 50 ms of main-looper work and then sleeps 10 ms of real time for
            // background threads.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}

/** This view and every view under it. */
private fun android.view.View.tree(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
