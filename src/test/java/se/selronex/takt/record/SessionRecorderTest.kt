/*
 * Runs SessionRecorder against an in-memory Room database inside runTest, with a Clock read from
 * the test scheduler so recorded times follow virtual time. recorder() builds a recorder with
 * empty location and accelerometer sources, no heart rate and default options unless a test passes
 * its own, and collects piece events into a list. The tests feed it demo sources, FakeErg
 * emissions or waveform samples pushed straight into onSample. They advance virtual time, stop the
 * recorder, and read back the saved session, strokes, splits, pieces, blocks and force curves.
 */
package se.selronex.takt.record

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.demo.DemoRate
import se.selronex.takt.core.demo.DemoWaveform
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra
import se.selronex.takt.core.geo.Fix
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.stroke.AccelSample
import se.selronex.takt.core.stroke.StrokeVariation
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.TaktDatabase

/** Recordings through SessionRecorder into the real database, on a clock that follows the test's virtual time. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionRecorderTest {
    /**
     * Room runs queries and transactions on the calling thread, so each DAO call finishes inside
     * the test's virtual time rather than on a separate executor.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), TaktDatabase::class.java)
        .allowMainThreadQueries().setQueryExecutor(Runnable::run).setTransactionExecutor(Runnable::run).build()
    private val dao = db.sessionDao()
    private val events = mutableListOf<PieceEvent>()

    @After
    fun close() = db.close()

    private fun TestScope.clock() = object : Clock {
        // Wall time starts at START_MILLIS and moves with virtual time. The nanosecond clock is
        // the same virtual milliseconds times 1 000 000.
        override fun nowMillis() = START_MILLIS + testScheduler.currentTime
        override fun nowNanos() = testScheduler.currentTime * 1_000_000
    }

    private fun TestScope.recorder(
        location: LocationSource = object : LocationSource { override fun fixes() = emptyFlow<Fix>() },
        accel: AccelSource = object : AccelSource { override fun samples() = emptyFlow<AccelSample>() },
        erg: ErgSource? = null,
        options: RecorderOptions = RecorderOptions(),
    ) = SessionRecorder(
        dao, location, accel, NoHeartRate, clock(), backgroundScope, { events += it },
        options = { options }, erg = erg, forceCurveDao = db.forceCurveDao(),
    )

    @Test
    fun demoRecordingSavesTrackStrokesAtTheDemoRateAndSplits() = runTest {
        val recorder = recorder(
            location = DemoLocationSource({ 81 }, flowOf(false), clock()),
            accel = DemoAccelSource({ 24 }, flowOf(false), clock()),
        )
        assertTrue(recorder.start(SessionSource.DEMO))
        // The demo sources pace themselves on their own thread; the clock moves on while they catch up.
        while (recorder.state.value.outingDistanceM < 1_000.0) {
            Thread.sleep(20)
            // Each 20 ms of real sleep is matched by 2 s of virtual time.
            advanceTimeBy(2_000)
        }
        val id = (recorder.stop() as StopOutcome.Saved).sessionId

        val session = dao.session(id)!!
        assertEquals("stopped", session.state)
        assertEquals(SessionSource.DEMO, session.source)
        assertTrue(session.distanceM >= 1_000.0)
        assertTrue(dao.trackPoints(id).run { isNotEmpty() && all { it.lat != null } })
        val rates = dao.strokes(id).mapNotNull { it.rateSpm }.sorted()
        // The median stroke rate must lie within 1 of 24.
        assertEquals(24.0, rates[rates.size / 2].toDouble(), 1.0)
        assertEquals(24.0, session.avgRateSpm!!, 2.0)
        // Split indices run from 0, one for each full 500 m: 1 040 m gives two splits, [0, 1].
        assertEquals(List((session.distanceM / 500).toInt()) { it }, dao.splits(id).map { it.index })
    }

    @Test
    fun ergDistancePieceStartsOnTheFirstStrokeAndIsSavedWithPowerDragAndForceCurves() = runTest {
        val erg = FakeErg()
        val recorder = recorder(erg = erg)
        assertTrue(recorder.start(SessionSource.ERG))
        // runCurrent lets the recorder's collectors subscribe first; FakeErg's shared flows have
        // no replay, so values emitted with no subscriber are dropped.
        runCurrent()
        recorder.armPiece(PieceSpec.Distance(300), Start.FIRST_STROKE)
        // 100 s at 4 m/s is 400 m, enough to finish the 300 m piece after about 75 s.
        erg.row(this, seconds = 100)
        // The piece was programmed into the monitor and, 15 s after it finished, released.
        assertEquals(1, erg.programs)
        advanceTimeBy(16_000)
        assertEquals(1, erg.released)
        val id = (recorder.stop() as StopOutcome.Saved).sessionId

        val piece = dao.pieces(id).single()
        assertFalse(piece.abandoned)
        assertEquals(300.0, piece.distanceM, 4.0)
        val block = dao.blocks(piece.id).single()
        assertTrue(block.work && block.endMillis != null && block.strokes > 0)
        val strokes = dao.strokes(id)
        assertTrue(strokes.all { it.powerW == 200 })
        // The first stroke is already part of the piece, since the piece starts on the first
        // stroke.
        assertTrue(strokes.any { it.pieceId == piece.id } && strokes.first().pieceId == piece.id)
        val session = dao.session(id)!!
        assertEquals(120, session.dragFactor)
        assertEquals(ErgKind.ROW, session.ergKind)
        assertTrue(db.forceCurveDao().forSession(id).size >= strokes.size - 1)
        assertEquals(listOf(PieceEvent.Started), events.take(1))
        assertTrue(events.last() is PieceEvent.Finished)
    }

    @Test
    fun intervalWorkoutSavesItsWorkAndRestBlocks() = runTest {
        val erg = FakeErg()
        val recorder = recorder(erg = erg)
        assertTrue(recorder.start(SessionSource.ERG))
        runCurrent()
        // Two 200 m work intervals with 20_000 of rest between them, starting on the first stroke
        // with the metronome off.
        val step = WorkoutStep(PieceSpec.Intervals(2, Work.Distance(200), 20_000), 0, Start.FIRST_STROKE, MetronomeMode.OFF)
        recorder.armWorkout(Workout(1, "2 × 200 m", listOf(step)))
        // 140 s at 4 m/s is 560 m, past the 400 m of work plus the rest.
        erg.row(this, seconds = 140)
        val id = (recorder.stop() as StopOutcome.Saved).sessionId

        val piece = dao.pieces(id).single()
        assertFalse(piece.abandoned)
        assertEquals(400.0, piece.distanceM, 8.0)
        // Work, rest, work: the rest between the intervals is saved as its own block.
        assertEquals(listOf(true, false, true), dao.blocks(piece.id).map { it.work })
        assertEquals(listOf(0, 1, 2), dao.blocks(piece.id).map { it.index })
        assertTrue(PieceEvent.RestStarted(0) in events)
        // The whole workout went to the monitor as one program.
        assertEquals(1, erg.programs)
    }

    @Test
    fun autoPausePausesWhenTheBoatStopsResumesOnTheNextStrokeAndStopAbandonsThePiece() = runTest {
        val recorder = recorder(options = RecorderOptions(autoPause = true))
        // The waveform reads the virtual clock, so sample timestamps line up with advanceTimeBy.
        val wave = DemoWaveform(DemoRate(24, driftSpm = 0.0), variation = StrokeVariation(), nowNanos = clock()::nowNanos)
        // Each simulated second pushes 50 samples straight into onSample, then moves virtual time
        // on by 1 s.
        suspend fun paddle(seconds: Int) = repeat(seconds) {
            repeat(50) { recorder.onSample(wave.next()) }
            advanceTimeBy(1_000)
        }
        assertTrue(recorder.start(SessionSource.WATER))
        paddle(20)
        recorder.armPiece(PieceSpec.Open(), Start.NOW)
        paddle(10)
        assertFalse(recorder.state.value.paused)

        // With still set, ten seconds of samples must leave both the recorder and the open piece
        // paused.
        wave.still = true
        paddle(10)
        assertTrue(recorder.state.value.paused)
        assertTrue(recorder.state.value.piece is PieceState.Paused)
        wave.still = false
        paddle(5)
        assertFalse(recorder.state.value.paused)
        assertTrue(recorder.state.value.piece is PieceState.Running)

        val id = (recorder.stop() as StopOutcome.Saved).sessionId
        val piece = dao.pieces(id).single()
        assertTrue(piece.abandoned)
        // Two work blocks: the pause ended the first, and stroking again opened the second.
        assertEquals(listOf(true, true), dao.blocks(piece.id).map { it.work })
        assertNotNull(dao.blocks(piece.id).last().endMillis)
        assertTrue(PieceEvent.Paused in events && events.last() == PieceEvent.Abandoned)
    }

    /** A monitor whose rower holds 4 m/s, strokes every 3 s at 200 W, drag factor 120. */
    private class FakeErg : ErgSource {
        override val link = MutableStateFlow(ErgLink.CONNECTED)
        override val serial = MutableStateFlow<String?>("430000001")
        override val kind = MutableStateFlow(ErgKind.ROW)
        override val hint = MutableStateFlow<ErgHint?>(null)
        /**
         * extraBufferCapacity lets emit return without waiting on a slow collector, for up to
         * eight values.
         */
        private val sampleFlow = MutableSharedFlow<ErgSample>(extraBufferCapacity = 8)
        private val strokeFlow = MutableSharedFlow<ErgStroke>(extraBufferCapacity = 8)
        private val extraFlow = MutableSharedFlow<ErgStrokeExtra>(extraBufferCapacity = 8)
        private val curveFlow = MutableSharedFlow<ErgForceCurve>(extraBufferCapacity = 8)
        var programs = 0
        var released = 0

        override fun samples() = sampleFlow
        override fun strokes() = strokeFlow
        override fun strokeExtras() = extraFlow
        override fun forceCurves() = curveFlow
        /**
         * Counts each program call and accepts every one.
         */
        override suspend fun program(frames: List<ByteArray>) = true.also { programs++ }
        override suspend fun release() { released++ }

        suspend fun row(scope: TestScope, seconds: Int) = repeat(seconds) { i ->
            val millis = (i + 1) * 1_000L
            val strokes = (i + 1) / 3
            sampleFlow.emit(ErgSample(millis, millis * 0.004, 4.0, 125.0, 20, null, 200, strokes, 120, true, ErgKind.ROW))
            // Every third second a stroke, its extra data and a force curve arrive together, which
            // is 20 strokes a minute.
            if ((i + 1) % 3 == 0) {
                strokeFlow.emit(ErgStroke(millis, millis * 0.004, 1.4, 900, 2_100, 12.0, 180.0, 110.0, null, strokes))
                extraFlow.emit(ErgStrokeExtra(millis, 200, 1_100, strokes))
                curveFlow.emit(ErgForceCurve(strokes, intArrayOf(20, 120, 180, 140, 60)))
            }
            // Advancing after each emission lets the recorder handle it at the matching virtual
            // time.
            scope.advanceTimeBy(1_000)
        }
    }

    /**
     * No heart rate: an empty flow and never connected.
     */
    private object NoHeartRate : HeartRateSource {
        override fun bpm() = emptyFlow<Int>()
        override val connected = MutableStateFlow(false)
    }

    private companion object {
        const val START_MILLIS = 1_750_000_000_000L
    }
}
