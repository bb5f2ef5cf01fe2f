/*
 * Drives the PM5 client against StubPm5 under Robolectric. Coroutines run on the main dispatcher,
 * so each pass() of the shadow main looper both advances virtual time and runs their work. The
 * first test goes through an ErgHub: it connects and reads the serial and firmware, streams
 * samples, strokes and force curves while the stub rows, programs a piece, and checks that one bad
 * frame stops it. It then releases the monitor, survives a dropped link and stops everything. The
 * second test uses AndroidGattFacade and GattQueue directly to show that an unanswered read times
 * out and the next queued read still completes.
 */
package se.selronex.takt.erg

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.selronex.takt.core.erg.Csafe
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.Pm5Programs
import se.selronex.takt.core.erg.Pm5Uuids
import se.selronex.takt.record.ErgLink
import se.selronex.takt.stubs.StubPm5

@RunWith(RobolectricTestRunner::class)
class Pm5ClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The main dispatcher ties the collectors to the shadow looper. SupervisorJob keeps one
     * failing child from cancelling the rest, and tearDown cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val pm5 = StubPm5()

    @Before fun setUp() = pm5.install(context)

    @After fun tearDown() = scope.cancel()

    /**
     * Runs the main-looper tasks that fall due within the next seconds of the paused shadow clock,
     * which is how timed callbacks and coroutine delays get to run.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun `a hub's PM5 connects, rows, takes a piece frame by frame or refuses it, is released and reconnects`() {
        var info: Pair<String?, String?>? = null
        // The lambda keeps the serial and firmware the hub reports once the monitor connects.
        val hub = ErgHub(context, listOf(pm5.address), scope) { serial, firmware -> info = serial to firmware }
        val client = hub.primary()
        val samples = ArrayList<ErgSample>()
        val strokes = ArrayList<ErgStroke>()
        val curves = ArrayList<ErgForceCurve>()
        // The collectors start before the first pass, so no emission from the connection onward is
        // missed.
        scope.launch { client.samples().collect { samples += it } }
        scope.launch { client.strokes().collect { strokes += it } }
        scope.launch { client.forceCurves().collect { curves += it } }
        pass(2)
        assertEquals(ErgLink.CONNECTED, client.link.value)
        assertEquals(pm5.serial to pm5.firmware, info)
        assertEquals(pm5.serial, client.serial.value)

        pm5.row(rateSpm = 24, paceSec = 120.0)
        pass(10)
        // 250 ms samples after the sample-rate write; a stroke every 2.5 s.
        assertTrue(samples.size in 39..41)
        val last = samples.last()
        assertEquals(120.0, last.paceSec!!, 0.001)
        assertEquals(24, last.strokeRate)
        // At 120 s per 500 m the stub covers 500 / 120 ≈ 4.17 m/s, so 10 s gives about 41.7 m.
        assertEquals(41.7, last.distanceM, 0.5)
        assertEquals(ErgKind.ROW, client.kind.value)
        // 24 strokes a minute is one stroke every 2.5 s, so four strokes and four force curves
        // arrive within the 10 s.
        assertEquals(listOf(1, 2, 3, 4), strokes.map { it.strokeCount })
        // 4.17 m/s over one 2.5 s stroke is about 10.42 m.
        assertEquals(10.42, strokes.last().strokeDistanceM, 0.01)
        assertEquals(4, curves.size)

        val piece = Pm5Programs.fixedDistance(2000, 500)
        var accepted: Boolean? = null
        // program is a suspend call, so the launched coroutine stores its result and the test
        // reads it only after pass(3).
        scope.launch { accepted = client.program(piece) }
        pass(3)
        assertEquals(true, accepted)
        // Mid-workout, the monitor is first sent to its main menu, then each frame of the piece.
        val goToMain = Csafe.setScreenState(Csafe.SCREEN_WORKOUT, Csafe.SCREEN_VALUE_GO_TO_MAIN)
        assertEquals((listOf(goToMain) + piece).map { it.toList() }, pm5.frames.map { it.toList() })
        // A frame the monitor finds bad fails the piece, and nothing after it is sent.
        val bad = piece[0].copyOf().also { it[it.size - 2] = (it[it.size - 2] + 1).toByte() }
        scope.launch { accepted = client.program(listOf(bad) + piece) }
        pass(3)
        assertEquals(false, accepted)
        assertArrayEquals(bad, pm5.frames.last())
        scope.launch { client.release() }
        pass(1)
        // After release, the last frame the monitor received is the go-to-main-menu command.
        assertArrayEquals(goToMain, pm5.frames.last())

        pm5.dropLink()
        // idle() runs only what is already due, so the LOST state is seen before the reconnect
        // that the next three seconds allow.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ErgLink.LOST, client.link.value)
        pass(3)
        assertEquals(ErgLink.CONNECTED, client.link.value)
        // stopAll suspends; isCompleted shows it finished within one second of virtual time, and
        // the link then reads LOST.
        val stopping = scope.launch { hub.stopAll() }
        pass(1)
        assertTrue(stopping.isCompleted)
        assertEquals(ErgLink.LOST, client.link.value)
    }

    @Test
    fun `a GATT operation that never answers times out without holding up the next`() {
        val facade = AndroidGattFacade(context, pm5.address, object : GattListener {
            override fun onNotification(characteristic: UUID, value: ByteArray) = Unit
            override fun onDisconnected() = Unit
        })
        val queue = GattQueue()
        var failure: Throwable? = null
        var serial: String? = null
        scope.launch {
            facade.connect()
            facade.discoverServices()
            // The sample rate holds no value until written, so this read is never answered.
            failure = runCatching { queue.run { facade.read(Pm5Uuids.SAMPLE_RATE) } }.exceptionOrNull()
            // This read is queued after the timed-out one, and its answer shows the queue moved
            // on.
            serial = queue.run { facade.read(Pm5Uuids.SERIAL) }?.decodeToString()
        }
        // Integer division drops any part second of the timeout, so adding one second makes sure
        // the shadow clock passes it.
        pass(GattQueue.TIMEOUT_MILLIS / 1000 + 1)
        assertTrue(failure is GattTimeoutException)
        assertEquals(pm5.serial, serial)
    }
}
