/*
 * Runs the diagnostic tools in Compose on Robolectric. These are the trace recorder's list, share
 * and delete flow on DiagnosticsScreen, the erg test screen against StubPm5, the stroke screen's
 * example profile and the coach tap pad. The RuleChain registers ComponentActivity with the shadow
 * package manager and empties FileProvider's static root cache before the compose rule launches
 * the activity. Shared files go out as an ACTION_SEND intent wrapped in a chooser, and `sharedUri`
 * unwraps both layers. `pass` advances the main looper's clock, which Compose's own mainClock does
 * not move.
 */
package se.selronex.takt.ui

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.erg.Pm5Client
import se.selronex.takt.stubs.StubPm5
import se.selronex.takt.ui.coach.CoachScreen
import se.selronex.takt.ui.diag.ErgTestScreen
import se.selronex.takt.ui.diag.ErgTestViewModel
import se.selronex.takt.ui.settings.DiagnosticsScreen
import se.selronex.takt.ui.stroke.StrokeScreen
import se.selronex.takt.ui.theme.RowPalette

@RunWith(RobolectricTestRunner::class)
class DiagToolsTest {
    private val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<TaktApp>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * outerRule runs first, so the activity is known to the package manager before
     * createAndroidComposeRule starts it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // FileProvider keeps the roots it read in a static cache, which outlives a test's files folder.
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        }
    }).around(compose)

    private fun text(id: Int) = app.getString(id)
    /**
     * Runs every main-looper task that falls due within the given seconds.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The content URI in the share chooser the screen last started. */
    private fun sharedUri(): Uri {
        // nextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        // The chooser carries the send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // holds the shared URI.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") return send.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun `a trace of the phone's motion and GPS is listed, shared as a content URI and deleted`() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // An accelerometer and a gyroscope are registered so the wait below can expect exactly two
        // sensor listeners alongside a GPS location listener.
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accel)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // "Eight" is passed in and later expected at the end of the trace's first line.
        compose.setContent { DiagnosticsScreen(app.traceRecorder, {}, {}, "Eight", app.diagLog, null, null) }

        compose.onNodeWithText(text(R.string.diag_start)).performClick()
        compose.waitUntil(5_000) {
            shadowOf(sensors).listeners.size == 2 && shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()
        }
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0.5f, 0f, 9.8f)).setTimestamp(7L).build(),
        )
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.3; longitude = 18.07 })
        compose.waitForIdle()
        // single() also checks that exactly one trace file was created.
        val trace = File(app.filesDir, "traces").listFiles()!!.single()
        // The recorder flushes every two seconds.
        compose.waitUntil(5_000) { trace.readText().let { "acc,7," in it && "gps," in it } }
        compose.onNodeWithText(text(R.string.diag_stop)).performClick()
        // diag_saved is a format string filled with the trace file's name.
        compose.onNodeWithText(text(R.string.diag_saved).format(trace.name)).assertExists()
        compose.mainClock.advanceTimeBy(10_000)

        compose.onNode(hasScrollAction()).performScrollToNode(hasText(trace.name))
        assertTrue(trace.readLines().first().endsWith("Eight"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.diag_share)))
        compose.onNodeWithText(text(R.string.diag_share)).performClick()
        // The URI is built from the authority se.selronex.takt.files, the traces path and the file
        // name.
        assertEquals("content://se.selronex.takt.files/traces/${trace.name}", sharedUri().toString())
        compose.onNodeWithText(text(R.string.diag_delete)).performClick()
        // Matching only a node inside a dialog picks the confirm button rather than other text on
        // the screen.
        compose.onNode(hasText(text(R.string.diag_delete_confirm)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(5_000) { !trace.exists() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.diag_no_traces)))
    }

    @Test
    fun `the erg test reads a PM5's serial, counts its notifications and shares its trace file`() {
        // install(app) attaches the StubPm5 to the app; its address, serial and firmware are read
        // back below.
        val pm5 = StubPm5().apply { install(app) }
        shadowOf(app).grantPermissions(*Permissions.ergPermissions())
        runBlocking { app.settings.addErg(pm5.address, "Erg one") }
        val recorder = app.traceRecorder
        // The view model gets the settings, a factory building a real Pm5Client for each
        // connection, the traces folder, a constant false flow, the app scope and the recorder's
        // two erg-log methods.
        val vm = ErgTestViewModel(
            app.settings, { address, scope, sink, onInfo -> Pm5Client(app, address, scope, sink, onInfo) },
            File(app.filesDir, "traces"), flowOf(false), app.appScope, recorder::setActiveErgLog, recorder::clearActiveErgLog,
        )
        compose.setContent { ErgTestScreen(vm, {}) }

        // The saved erg must be selected before the connect button is pressed.
        compose.waitUntil { vm.state.value.selected != null }
        compose.onNodeWithText(text(R.string.ergtest_connect)).performClick()
        // pass(2) lets the connection come up; after the row, pass(5) gives notifications time to
        // be counted.
        pass(2)
        pm5.row(rateSpm = 24, paceSec = 120.0)
        pass(5)
        compose.onNodeWithText(text(R.string.ergtest_info).format(pm5.serial, pm5.firmware)).assertExists()
        // Exactly one row has short id 0080; it must have counted more than one notification, and
        // the list shows it as the id followed by ×count.
        val mux = vm.state.value.rows.single { it.shortId == "0080" }
        assertTrue(mux.count > 1)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("0080 ×${mux.count}", substring = true))
        // The trace being written stays off the diagnostics list until the link closes.
        val file = vm.state.value.logFile!!
        assertFalse(file in recorder.list())

        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.ergtest_share)))
        compose.onNodeWithText(text(R.string.ergtest_share)).performClick()
        assertEquals("content://se.selronex.takt.files/traces/${file.name}", sharedUri().toString())
    }

    @Test
    fun `the stroke view shows the example profile while nothing is recorded`() {
        // With autoAdvance off, the clock moves one frame only, so the check runs at a known
        // frame.
        compose.mainClock.autoAdvance = false
        compose.setContent { StrokeScreen({}, profiles = null, hasProfiles = false, palette = RowPalette.DARK_ACCENTS) }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText(text(R.string.stroke_example)).assertExists()
        // The "live" tag is found only in the unmerged tree.
        compose.onNodeWithTag("live", useUnmergedTree = true).assertExists()
    }

    @Test
    fun `taps on the coach pad every two seconds show a rate of 30`() {
        compose.setContent { CoachScreen({}, RowPalette.DARK_ACCENTS) }
        val pad = compose.onNodeWithContentDescription(text(R.string.coach_pad_description))
        // Each round first checks that 30 is not shown, then lets 2 s pass and taps; 30 appears
        // only after the third tap, as two 2 s intervals give 60 / 2 = 30 per minute.
        repeat(3) {
            compose.onNodeWithText("30").assertDoesNotExist()
            pass(2)
            pad.performClick()
        }
        compose.onNodeWithText("30").assertExists()
    }
}
