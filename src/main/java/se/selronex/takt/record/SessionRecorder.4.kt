package se.selronex.takt.record

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ForceProfiles
import se.selronex.takt.core.erg.Pm5Programs
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.PieceMachine
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.SessionMachine
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.ForceCurveDao
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.ForceCurveEntity
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.diag.Diag

class SessionRecorder(
    private val scope: CoroutineScope,
    private val dao: SessionDao,
    private val clock: Clock,
    private val sessionMachine: SessionMachine,
    private val countdown: CountdownDriver,
    private val forceProfiles: ForceProfiles,
    private val forceCurveDao: ForceCurveDao?,
) {
    private val mutableState = MutableStateFlow(RecorderState.IDLE)
    private val mutex = Mutex()
    private val jobs = mutableListOf<Job>()
    private var liveMetrics: LiveMetrics = LiveMetrics()
    private var session: SessionEntity? = null
    private var active: ActivePiece? = null
    private var ergProgram: ErgProgram? = null
    private var recording = false
    private var finished = false
    private var pieceCount = 0
    private var programErg = false
    private var releaseJob: Job? = null
    // Stroke that incoming force curves are filed against.
    private var lastStrokeId: Long? = null

    private companion object

    suspend fun onErgForceCurve(curve: ErgForceCurve) {
        mutex.withLock {
            val sessionEntity = session ?: return
            if (!recording) return
            forceProfiles.onCurve(curve)
            // Until a stroke id is known, curves still reach forceProfiles but no row is written.
            val strokeId = lastStrokeId ?: return
            val dao = forceCurveDao ?: return
            dao.insert(
                ForceCurveEntity(
                    sessionId = sessionEntity.id,
                    strokeId = strokeId,
                    curve = curve.toLittleEndian(),
                    unit = "LBS",
                ),
            )
        }
    }

    // A curve's samples as little-endian 16-bit pairs.
    private fun ErgForceCurve.toLittleEndian(): ByteArray {
        // Two bytes per sample, low byte first; only the low 16 bits are kept. A sample of 0x0123
        // becomes 0x23, 0x01.
        val bytes = ByteArray(samples.size * 2)
        for ((i, sample) in samples.withIndex()) {
            bytes[i * 2] = (sample and 0xFF).toByte()
            bytes[i * 2 + 1] = ((sample shr 8) and 0xFF).toByte()
        }
        return bytes
    }

    // Ends a session that never started and deletes the row it began with.
    suspend fun abortStart() {
        recording = false
        finished = true
        jobs.forEach(Job::cancel)
        jobs.clear()
        cancelErgJobs()
        val begun = session
        session = null
        active = null
        mutableState.value = RecorderState.IDLE.copy(sessionState = SessionState.STOPPED)
        // State and fields are reset even when no session exists, so the recorder always ends IDLE
        // and STOPPED.
        if (begun == null) return
        try {
            // The row is removed even if this coroutine is being cancelled.
            withContext(NonCancellable) { dao.deleteSession(begun.id) }
        } catch (failure: CancellationException) {
            // Rethrow the coroutine's own signal so this job still counts as cancelled.
            throw failure
        } catch (failure: Exception) {
            Diag.e("SessionRecorder", "Removing the unstarted session failed", failure)
        }
    }

    // Ends the recording; a session with hardly any work in it is deleted instead of saved.
    suspend fun stop(): StopOutcome = mutex.withLock {
        // Both a session and an active recording are needed; otherwise nothing is changed.
        val current = session ?: return StopOutcome.NotRecording
        if (!recording) return StopOutcome.NotRecording
        // Cleared first, so force curves waiting on the mutex return early once it is released.
        recording = false
        finished = true
        for (job in jobs) job.cancel()
        jobs.clear()
        countdown.cancel()
        cancelErgJobs()
        val now = clock.nowMillis()
        // Segments and splits are brought up to `now` before the active piece is settled, so its
        // last stretch is counted.
        refreshSegments(now)
        trackSplits(now, announce = false)
        active?.let { settleAndAbandon(it, now) }
        active = null
        clearWorkout()
        sessionMachine.stop()
        // Discarded only if all three hold: under 100 m, under 50 saved strokes and no pieces. For
        // example, 80 m with 40 strokes and no piece is deleted, but the same outing with one
        // piece is saved.
        if (liveMetrics.outing.distanceM < 100.0 && savedStrokes() < 50 && pieceCount == 0) {
            dao.deleteSession(current.id)
            session = null
            mutableState.value = RecorderState.IDLE.copy(sessionState = SessionState.STOPPED)
            return StopOutcome.Discarded
        }
        // The saved row carries totals up to `now` and is marked "stopped".
        val stopped = totals(current, now).copy(endedAt = now, status = "stopped")
        dao.updateSession(stopped)
        session = stopped
        publish(now)
        StopOutcome.Saved(current.id)
    }

    fun armPiece(
        spec: PieceSpec,
        start: Start,
        metronome: Metronome? = null,
    ) {
        // Returns before arming; the piece is armed later, under the mutex.
        scope.launch { mutex.withLock { armPieceLocked(spec, start, metronome, null) } }
    }

    fun armWorkout(workout: Workout) {
        scope.launch { armWorkoutAction(workout) }
    }

    // Arms one workout step as a piece.
    private suspend fun armStepLocked(
        step: WorkoutStep,
        workoutRunner: WorkoutRunner,
        armAt: Long = clock.nowMillis(),
        fromDriver: Boolean = false,
    ) {
        armPieceLocked(
            spec = step.spec,
            start = step.start,
            metronome = Metronome.of(step.spec.target, step.metronome),
            workoutRunner = workoutRunner,
            armAt = armAt,
            fromDriver = fromDriver,
        )
    }

    // Settles any active piece, then arms the given one.
    suspend fun armPieceLocked(
        spec: PieceSpec,
        start: Start,
        metronome: Metronome?,
        workoutRunner: WorkoutRunner?,
        armAt: Long = clock.nowMillis(),
        fromDriver: Boolean = false,
    ) {
        val now = clock.nowMillis()
        // Only a call from the countdown driver keeps its countdown running.
        if (!fromDriver) countdown.cancel()
        clearWorkout()
        active?.let {
            refreshSegments(now)
            settleAndAbandon(it, now)
        }
        runner = workoutRunner
        val machine = PieceMachine(spec, start)
        // The piece starts from the current cumulative distance. armAt may differ from `now`,
        // which is still the time the resulting actions are handled at.
        val actions = machine.arm(armAt, liveMetrics.cumulativeDistanceM)
        val piece = ActivePiece(machine, spec, metronome)
        active = piece
        releaseJob?.cancel()
        if (workoutRunner == null) {
            // A standalone piece is programmed on the erg directly.
            ergProgram = null
            programPiece(spec)
        }
        handle(piece, actions, now)
        // Only calls not made by the countdown driver schedule a deadline here.
        if (!fromDriver) {
            ensureDeadline()
        }
    }

    /**
     * Erg state counts as held while a piece is active or a release job is still running.
     */
    fun hasErgState(): Boolean = active != null || releaseJob?.isActive == true

    /**
     * Both the programErg flag and Pm5Programs support must hold.
     */
    fun willProgram(spec: PieceSpec): Boolean = programErg && Pm5Programs.supported(spec)

    private var runner: WorkoutRunner? = null
}
