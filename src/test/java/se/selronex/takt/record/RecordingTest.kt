/*
 * Runs whole recordings end to end through RecordingController and RecordingService under
 * Robolectric, the way the screens drive them. Each test sets its settings and calls a controller
 * entry point. It then hands the started-service intent to the service with deliver() and polls
 * with until() while both the shadow clock and the real threads move on. Shared collectors gather
 * stop results, piece events and race phases from the controller's flows. stop() ends a recording
 * and returns the saved session id, which the tests read back from the app's database. The
 * scenarios cover a demo outing, water rows fed by shadow GPS and accelerometer, a programmed PM5
 * piece and a two-lane demo race.
 */
package se.selronex.takt.record

import android.Manifest
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import se.selronex.takt.TaktApp
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.demo.DemoRate
import se.selronex.takt.core.demo.DemoWaveform
import se.selronex.takt.core.erg.Pm5Programs
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.core.stroke.StrokeVariation
import se.selronex.takt.settings.SettingsStore
import se.selronex.takt.stubs.StubPm5

/** Recordings and races started, run and stopped through RecordingController, as the screens do. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app: TaktApp = ApplicationProvider.getApplicationContext()
    /**
     * The collectors run on Default threads, so they receive emissions without waiting for the
     * main looper to be idled. The copy-on-write lists let the test thread read while those
     * threads add.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stops = CopyOnWriteArrayList<StopResult>()
    private val events = CopyOnWriteArrayList<PieceEvent>()
    private val phases = CopyOnWriteArrayList<RacePhase>()
    /**
     * Kept across deliver() calls so later intents reach the same service instance, and destroyed
     * in tearDown.
     */
    private var service: ServiceController<RecordingService>? = null

    @Before
    fun collect() {
        // Collection starts before each test body, so no stop, event or phase emitted during the
        // test is missed.
        scope.launch { RecordingController.stopEvent.collect { stops += it } }
        scope.launch { RecordingController.events.collect { events += it } }
        // Null race states are skipped; only the phase of each non-null state is kept.
        scope.launch { RecordingController.race.collect { it?.let { state -> phases += state.phase } } }
    }

    @After
    fun tearDown() {
        service?.destroy()
        scope.cancel()
    }

    /**
     * Blocks until the settings edit completes, so the change is in place before the controller is
     * called.
     */
    private fun settings(edit: suspend SettingsStore.() -> Unit) = runBlocking { app.settings.edit() }

    /** Hands the service the intent RecordingController sent, as the system does. */
    private fun deliver(): RecordingService {
        // Takes the next intent the app asked to start; each deliver() consumes one.
        val intent = shadowOf(app).nextStartedService
        // A running service receives the new intent. On the first call a service is built, created
        // and kept in service.
        val running = service?.withIntent(intent)
            ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { service = it }
        // startCommand passes the intent to the service's onStartCommand, and get() returns the
        // service object itself.
        return running.startCommand(0, 0).get()
    }

    /** Moves the phone's clock on in 100 ms steps, giving the service's threads real time too, until [done]. */
    private fun until(what: String, stepMillis: Long = 100, done: () -> Boolean) {
        // 1 200 steps of 100 ms cap the wait at 120 s of shadow time, or 1 200 s at one-second
        // steps, plus 60 s of real sleep.
        repeat(MAX_STEPS) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            // The looper does not drive the service's own threads; the real sleep gives them time
            // to work.
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what")
    }

    private fun recording() = RecordingController.state.value.session == SessionState.RECORDING

    /** Stops the recording as the row screen does and returns the saved session's id. */
    private fun stop(service: RecordingService, ergConnected: Boolean = false): Long {
        RecordingController.stop(app)
        // With an erg connected, the service stays to hold the connection.
        // A stop another test left unread in the controller's channel may come first.
        until("the stop") { stops.any { it is StopResult.Saved } && shadowOf(service).isStoppedBySelf != ergConnected }
        // Returns the first Saved result and clears the list, so the next stop() starts fresh.
        return stops.filterIsInstance<StopResult.Saved>().first().sessionId.also { stops.clear() }
    }

    @Test
    fun demoRecordingRunsInTheForegroundAndIsSaved() {
        settings { setDemoSource(true) }
        RecordingController.start(app)
        val service = deliver()
        until("recording") { recording() }
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // An outing of under 50 strokes and 100 m is not kept.
        until("strokes", stepMillis = 1_000) { (RecordingController.state.value.snapshot?.strokes ?: 0) >= 50 }
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The id of the foreground notification must find a posted notification in the system's
        // notification manager.
        assertNotNull(shadowOf(notifications).getNotification(shadowOf(service).lastForegroundNotificationId))

        val id = stop(service)
        val dao = app.db.sessionDao()
        val session = runBlocking { dao.session(id) }!!
        assertEquals(SessionSource.DEMO, session.source)
        assertEquals("stopped", session.state)
        // At least the 50 strokes waited for are stored against the session.
        assertTrue(runBlocking { dao.strokes(id) }.size >= 50)
    }

    /** Rows [seconds] on the water, a GPS fix and 50 accelerometer samples a second through the shadows. */
    private fun rowOnTheWater(seconds: Int): Pair<Long, List<String>> {
        val sensors = app.getSystemService(SensorManager::class.java)
        // A shadow accelerometer is registered so the service has a sensor to listen to.
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accel)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Remembered so that the text-to-speech engine created by this recording can be told apart
        // from one left by an earlier run.
        val earlierEngine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        RecordingController.start(app)
        val service = deliver()
        // Also waits for a sensor listener, so no accelerometer event is sent before the service
        // is listening.
        until("recording") { recording() && shadowOf(sensors).listeners.isNotEmpty() }
        // A steady 24 strokes a minute with no drift in rate.
        val wave = DemoWaveform(DemoRate(24, driftSpm = 0.0), variation = StrokeVariation(), nowNanos = { 0L })
        for (second in 0 until seconds) {
            shadowOf(locations).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    // Each fix moves north by METERS_PER_FIX: 5 m ÷ 111 195 m per degree ≈
                    // 0.000045°. That is 5 m/s, or 600 m over 120 seconds.
                    latitude = 59.3 + second * METERS_PER_FIX / METERS_PER_DEGREE
                    longitude = 18.07
                    accuracy = 4f
                    time = second * 1_000L
                    // Follows the shadow clock, which each loop moves on by one second.
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
            repeat(50) {
                val s = wave.next()
                shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(s.x, s.y, s.z)).setTimestamp(s.timeNanos).build(),
                )
            }
            // Moves the shadow clock one second so the fixes and samples land a second apart, then
            // gives the real threads time to handle them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(40)
        }
        // Waits until the live session has a saved split before any speech is checked.
        until("a split") { runBlocking { app.db.sessionDao().splits(RecordingController.state.value.sessionId!!) }.isNotEmpty() }
        // The shadow engine never reports its init by itself; text waits for it.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== earlierEngine }?.let { shadowOf(it) }
        // Reporting success to the listener lets the queued text be spoken. With no new engine,
        // engine is null and the spoken list is empty.
        engine?.onInitListener?.onInit(TextToSpeech.SUCCESS)
        val spoken = engine?.spokenTextList.orEmpty()
        val id = stop(service)
        // The service is destroyed and forgotten so the next call to rowOnTheWater builds a fresh
        // one.
        this.service?.destroy()
        this.service = null
        return id to spoken
    }

    @Test
    fun waterRecordingFromTheShadowsSpeaksSplitsOnlyWithAudioOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        settings { setAudioEnabled(true) }
        val (id, spoken) = rowOnTheWater(seconds = 120)
        val dao = app.db.sessionDao()
        val session = runBlocking { dao.session(id) }!!
        assertEquals(SessionSource.WATER, session.source)
        // 120 simulated seconds at 5 m per fix give about 600 m.
        assertTrue(session.distanceM > 500.0)
        assertTrue(runBlocking { dao.trackPoints(id) }.isNotEmpty())
        // The test sends two minutes of strokes in seconds, so only each stroke's own rate holds.
        val rates = runBlocking { dao.strokes(id) }.mapNotNull { it.rateSpm }.sorted()
        // The median of the sorted stroke rates.
        assertEquals(24, rates[rates.size / 2])
        // Passing spoken as the message shows everything that was said if no phrase starts with
        // the split.
        assertTrue(spoken.toString(), spoken.any { it.startsWith("500 metres") })

        settings { setAudioEnabled(false) }
        val (_, silent) = rowOnTheWater(seconds = 120)
        // In the second run, with audio off, no spoken phrase may mention metres.
        assertFalse(silent.toString(), silent.any { it.contains("metres") })
    }

    @Test
    fun savedPm5ConnectsAndRecordsAProgrammedPiece() {
        val pm5 = StubPm5()
        pm5.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        settings {
            addErg(pm5.address, "Club PM5")
            setErgLog(true)
        }
        // connectErg returns true and asks for the service; deliver() hands its intent on.
        assertTrue(RecordingController.connectErg(app, pm5.address))
        val service = deliver()
        until("the connection") { RecordingController.ergConnection.value?.link == ErgLink.CONNECTED }
        assertEquals("Club PM5", RecordingController.ergConnection.value?.name)

        // Starting an erg session sends a second intent to the same service.
        assertTrue(RecordingController.start(app, SessionSource.ERG, pm5.address))
        deliver()
        until("recording") { recording() }
        RecordingController.armPiece(PieceSpec.Distance(100), Start.FIRST_STROKE)
        // The split length comes from Pm5Programs' default for 100 m, so the expected frames are
        // built exactly as the monitor should receive them.
        val split = (Pm5Programs.defaultSplit(Work.Distance(100)) as Work.Distance).meters
        val piece = Pm5Programs.fixedDistance(100, split).map { it.toList() }
        // Frames are compared as lists because ByteArray equality is by identity. containsAll
        // allows other frames, such as the connection's, around them.
        until("the piece programmed") { pm5.frames.map { it.toList() }.containsAll(piece) }
        pm5.row(rateSpm = 24, paceSec = 120.0)
        until("the piece finished") { events.any { it is PieceEvent.Finished } }
        pm5.stopRowing()
        val id = stop(service, ergConnected = true)

        val dao = app.db.sessionDao()
        assertEquals(SessionSource.ERG, runBlocking { dao.session(id) }!!.source)
        val saved = runBlocking { dao.pieces(id) }.single()
        assertEquals(100.0, saved.distanceM, 5.0)
        assertTrue(runBlocking { dao.strokes(id) }.isNotEmpty())
        // The erg log setting opened a trace of the link.
        assertTrue(File(app.filesDir, "traces").listFiles().orEmpty().isNotEmpty())
    }

    @Test
    fun raceOfTwoDemoLanesCountsDownRunsToItsDistanceAndIsSaved() {
        // Two demo lanes, addressed through DemoLanes.address.
        val lanes = listOf(DemoLanes.address(1), DemoLanes.address(2))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(RecordingController.startRace(app, lanes, RaceGoal.Distance(RACE_METERS), 2))
        deliver()
        until("the race armed") { RecordingController.race.value?.phase == RacePhase.ARMED }
        // goRace sends another intent, which must be delivered before the countdown can run.
        RecordingController.goRace(app)
        deliver()
        until("the race done") { RecordingController.race.value?.phase == RacePhase.DONE }
        val race = RecordingController.race.value!!
        // phases holds every non-null phase emitted, so the short-lived COUNTDOWN and RUNNING
        // states are checked too.
        assertTrue(phases.containsAll(listOf(RacePhase.COUNTDOWN, RacePhase.RUNNING)))
        assertEquals(listOf(2, 1), events.filterIsInstance<PieceEvent.CountdownTick>().map { it.secondsLeft })

        val detail = runBlocking { app.db.raceDao().detail(race.raceId!!) }!!
        // Either demo lane may win; the saved lanes come in finishing order.
        assertEquals(lanes.toSet(), detail.lanes.map { it.address }.toSet())
        // Positions run 1 and 2 in saved order.
        assertEquals(listOf(1, 2), detail.lanes.map { it.position })
        // Every lane covered at least RACE_METERS, 30 m.
        assertTrue(detail.lanes.all { it.distanceM >= RACE_METERS })
        // At least four race points were saved.
        assertTrue(detail.points.size >= 2 * 2)
    }

    private companion object {
        /**
         * The number of polling steps in until().
         */
        const val MAX_STEPS = 1_200
        const val METERS_PER_FIX = 5.0
        /**
         * The metres in one degree of latitude, used to turn each fix's 5 m into degrees.
         */
        const val METERS_PER_DEGREE = 111_195.0
        const val RACE_METERS = 30
    }
}
