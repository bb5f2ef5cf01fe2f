package se.selronex.takt.record

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.Pm5Programs
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.REST_WARNING_SECONDS
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.piece.nextThreshold
import se.selronex.takt.core.piece.secondsLeft
import se.selronex.takt.diag.Diag

class SessionRecorder(
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val events: (PieceEvent) -> Unit,
    /** The connected PM, or null. */
    private val erg: ErgSource?,
    /** Called when the PM ends its workout on its own. */
    private val onPmEnd: () -> Unit,
    private val countdown: CountdownDriver,
) {

    private var liveMetrics: LiveMetrics = LiveMetrics(clock)

    /** Whether pieces are programmed on the PM. */
    private var programErg = false

    /**
     * Cumulative distance at which the PM's programmed work began; left out of
     * the block's distance while the PM runs an accepted program.
     */
    private var pmWorkDistanceM = 0.0

    /** Set once the PM's end of its workout has been acted on. */
    private var pmEndRequested = false

    /** Whether the PM reported a terminate while its end was pending. */
    private var pmEndSawTerminate = false

    /** The moment the PM first reported the session's end, held until it has persisted. */
    private var pmEndSince: Long? = null
    private var recording = false

    /** Whether the PM went live this session. */
    private var pmSeenLive = false

    /** Until when the PM may still be reacting to the app's own commands. */
    @Volatile private var pmSettleUntil = 0L

    private var ergJob: Job? = null
    private var ergMode = false

    /** The live program, kept for a retry. */
    private var ergProgram: ErgProgram? = null
    private var runner: WorkoutRunner? = null
    private var workoutRestEndsAt: Long? = null
    /**
     * Int.MAX_VALUE marks that no rest warning has been sent yet.
     */
    private var lastRestWarningSecond = Int.MAX_VALUE

    private fun clearPmEnd() {
        pmEndSince = null
        pmEndSawTerminate = false
    }

    /** True while an erg command runs or its effects may still show on the PM. */
    private fun ownCommandsAffectPm(now: Long): Boolean {
        val job = ergJob
        return (job?.isActive == true) || now < pmSettleUntil
    }

    private var releaseJob: Job? = null

    private var active: ActivePiece? = null

    /** Programs the piece on the PM when the PM supports it. */
    private fun programPiece(spec: PieceSpec) {
        if (!Pm5Programs.supported(spec)) return
        val frames = when (spec) {
            is PieceSpec.Distance ->
                Pm5Programs.fixedDistance(spec.meters, splitMeters(spec.meters))
            is PieceSpec.Time ->
                Pm5Programs.fixedTime(spec.millis, splitMillis(spec.millis))
            is PieceSpec.Intervals ->
                Pm5Programs.fixedIntervals(
                    spec.work,
                    Pm5Programs.restSeconds(spec.restMillis),
                    spec.count,
                )
            is PieceSpec.Open -> return
        }
        programErgFrames(frames)
    }

    /**
     * The cast assumes defaultSplit returns the same kind of Work it is given; otherwise it
     * throws.
     */
    private fun splitMeters(meters: Int): Int =
        (Pm5Programs.defaultSplit(Work.Distance(meters)) as Work.Distance).meters

    private fun splitMillis(millis: Long): Long =
        (Pm5Programs.defaultSplit(Work.Time(millis)) as Work.Time).millis

    /** Programs the given frames on the PM when pieces are programmed there. */
    private fun programErgFrames(frames: List<ByteArray>) {
        if (erg != null && programErg) {
            val program = ErgProgram(frames)
            ergProgram = program
            launchProgram(program)
        }
    }

    /** Sends the program to the PM on the erg job. */
    private fun launchProgram(program: ErgProgram) {
        val erg = erg ?: return
        launchErg {
            var lastErr: Throwable? = null
            // Frames are tried in order and any stops at the first one the PM accepts; an empty
            // list counts as not accepted. lastErr holds only the latest failure.
            val accepted = program.frames.any { frame ->
                runCatching { erg.setProgram(frame) }
                    .onFailure { lastErr = it }
                    .isSuccess
            }
            program.accepted = accepted
            if (!accepted) {
                program.failed = true
                Diag.e("SessionRecorder", "The PM did not accept the program", lastErr)
            }
        }
    }

    /** Programs the PM once more after a failed attempt, before any work has started. */
    private fun retryProgram() {
        val program = ergProgram ?: return
        if (!program.failed || program.retried) return
        // One retry only, and only while the piece is armed, no work block has started and the
        // workout is on its first step.
        if (active?.machine?.state !is PieceState.Armed) return
        if ((active?.workBlocksStarted ?: 0) > 0) return
        if ((runner?.index ?: 0) > 0) return
        program.retried = true
        program.failed = false
        Diag.i("SessionRecorder", "Programming the PM again")
        launchProgram(program)
    }

    /**
     * The distance the current block starts from: while the PM runs an accepted
     * program it hasn't left, the metres before its work began are left out.
     */
    private fun blockStartDistance(): Double {
        val cumulativeDistanceM = liveMetrics.cumulativeDistanceM
        val program = ergProgram
        return if (ergMode && program != null && program.accepted && !program.leftWorkout) {
            // For example, 1250 m cumulative with programmed work from 250 m gives 1000 m.
            cumulativeDistanceM - pmWorkDistanceM
        } else {
            cumulativeDistanceM
        }
    }

    private suspend fun watchPmEnd(raw: ErgSample, now: Long) {
        // The PM's end only counts once it has shown a live workout state, so a PM already idle
        // when the session starts doesn't stop it.
        if (raw.workoutState != null && !raw.pmEndsSession) pmSeenLive = true
        // The PM's state changes don't count while the app's own commands may
        // still be affecting it, or when the PM resumes work.
        if (ownCommandsAffectPm(now) || raw.pmResumesWork) {
            // Clearing here restarts the 1500 ms wait from the next end report.
            clearPmEnd()
            return
        }
        if (!pmSeenLive || pmEndRequested) return
        if (raw.pmEndsSession && pmEndSince == null) pmEndSince = now
        if (raw.pmTerminated) pmEndSawTerminate = true
        val since = pmEndSince ?: return
        // The end must persist for more than 1500 ms before it is acted on, so a brief end state
        // is ignored.
        if (now - since <= 1500L) {
            return
        }
        val program = ergProgram
        // Only an accepted program whose work has started, with no terminate seen, counts as the
        // PM finishing the app's piece; anything else stops the session.
        if (program != null && program.accepted && program.workStarted && !pmEndSawTerminate) {
            // The PM finished the app's programmed piece: complete it and release the PM.
            clearPmEnd()
            Diag.i("SessionRecorder", "The PM finished the app's programmed piece, releasing it")
            // The piece completes at the moment the end was first reported, not after the wait.
            finishProgrammedPiece(since)
            return
        }
        // The PM ended its workout on its own: stop the session.
        pmEndRequested = true
        Diag.w("SessionRecorder", "The PM ended its workout, stopping the session")
        active?.let {
            clearWorkout()
            // The piece is abandoned as of the moment the end was first reported.
            settleAndAbandon(it, since)
        }
        onPmEnd()
    }

    /** Completes the active piece the PM finished and releases the PM. */
    private suspend fun finishProgrammedPiece(at: Long) {
        clearWorkout()
        active?.let { piece -> handle(piece, piece.machine.completeNow(at), at) }
        releaseNow()
    }

    /** Runs erg commands one after another; the PM gets three seconds to settle after each. */
    private fun launchErg(block: suspend () -> Unit) {
        val previous = ergJob
        val job = scope.launch {
            // Joining the previous job keeps commands strictly in order; join also returns when
            // that job was cancelled or failed.
            previous?.join()
            block()
        }
        // Runs on success, failure or cancellation. A job ending at 10000 keeps the PM's own
        // changes ignored until 13000.
        job.invokeOnCompletion {
            pmSettleUntil = clock.nowMillis() + 3000L
        }
        ergJob = job
    }

    private fun scheduleRelease() {
        val erg = erg ?: return
        if (programErg && recording) {
            // Only one pending release is kept.
            releaseJob?.cancel()
            releaseJob = scope.launch {
                releaseSafely(erg)
            }
        }
    }

    private fun releaseNow() {
        val erg = erg ?: return
        if (programErg && recording) {
            releaseJob?.cancel()
            // Dropped before release so the block distance stops subtracting pmWorkDistanceM and
            // no retry can start.
            ergProgram = null
            launchErg { releaseSafely(erg) }
        }
    }

    private suspend fun releaseSafely(source: ErgSource) {
        try {
            source.release()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Diag.e("SessionRecorder", "Releasing the PM failed", e)
        }
    }

    private fun cancelErgJobs() {
        ergJob?.cancel()
        ergJob = null
        releaseJob?.cancel()
        releaseJob = null
    }

    private fun clearWorkout() {
        runner = null
        workoutRestEndsAt = null
        lastRestWarningSecond = Int.MAX_VALUE
    }

    /** Returns true when a rest between workout steps has begun. */
    private suspend fun onWorkoutStepFinished(atMillis: Long, fromDriver: Boolean): Boolean {
        val runner = runner ?: return false
        val restAfterCurrent = runner.restAfterCurrent()
        // The last step has no rest after it; the workout ends here.
        if (runner.index >= runner.count - 1) {
            clearWorkout()
        } else {
            if (restAfterCurrent > 0) {
                // A 90 s rest after a step ending at 60000 ends at 150000.
                workoutRestEndsAt = atMillis + restAfterCurrent * 1000L
                lastRestWarningSecond = Int.MAX_VALUE
                ensureDeadline()
                return true
            }
            armNextStep(runner, atMillis, fromDriver)
        }
        return false
    }

    private suspend fun armNextStep(
        workoutRunner: WorkoutRunner,
        armAt: Long = clock.nowMillis(),
        fromDriver: Boolean = false,
    ) {
        val step = workoutRunner.advance()
        if (step == null) {
            clearWorkout()
            return
        }
        armStepLocked(step, workoutRunner, armAt, fromDriver)
    }

    /** Warns as the workout rest runs down and arms the next step when it ends. */
    private suspend fun stepWorkoutRest(now: Long, fromDriver: Boolean = false): Boolean {
        val restEndsAt = workoutRestEndsAt ?: return false
        val runner = runner
        // A pending rest without a runner is dropped and reported as handled.
        if (runner == null) {
            clearWorkout()
            return true
        }
        if (now < restEndsAt) {
            val second = nextThreshold(
                REST_WARNING_SECONDS,
                secondsLeft(restEndsAt, now),
                lastRestWarningSecond,
            )
            if (second != null) {
                lastRestWarningSecond = second
                events(PieceEvent.RestWarning(second))
                return true
            }
            return false
        }
        // The next step is armed at the rest's end time, not now, so a late tick doesn't shift it.
        armNextStep(runner, restEndsAt, fromDriver)
        return true
    }

    fun finishPiece() {
        scope.launch {
            val piece = active ?: return@launch
            val now = clock.nowMillis()
            clearWorkout()
            // The workout is cleared first so finishing arms no further steps.
            handle(piece, piece.machine.requestFinish(now), now)
        }
    }

    /** Pauses an open piece; a fixed one is abandoned. */
    fun pauseOrAbandonPiece() {
        scope.launch {
            val piece = active ?: return@launch
            val now = clock.nowMillis()
            if (piece.machine.spec.isOpen) {
                pauseActive(now)
            } else {
                abandonActive(now)
            }
        }
    }

    private suspend fun pauseActive(now: Long) {
        active?.let { piece -> handle(piece, piece.machine.pause(now, false), now) }
    }

    /** Abandons the active piece and releases the PM. */
    private suspend fun abandonActive(now: Long) {
        // Cancelled first so no deadline tick runs while the piece is being abandoned.
        countdown.cancel()
        active?.let { piece ->
            refreshSegments(now)
            handle(piece, piece.machine.abandon(), now)
        }
        active = null
        clearWorkout()
        releaseNow()
    }

    fun resumePiece() {
        scope.launch {
            val piece = active ?: return@launch
            if (piece.machine.state !is PieceState.Paused) return@launch
            val now = clock.nowMillis()
            handle(piece, piece.machine.resume(now), now)
        }
    }

    fun abandonPiece() {
        scope.launch {
            abandonActive(clock.nowMillis())
        }
    }

    /** The earliest of the workout rest's end and the piece's own deadline. */
    private fun nextDeadline(): Long? =
        listOfNotNull(workoutRestEndsAt, active?.machine?.nextDeadline()).minOrNull()

    private fun ensureDeadline() {
        countdown.ensure({ recording && nextDeadline() != null }) {
            val now = clock.nowMillis()
            active?.let { piece ->
                val before = piece.machine.state
                val settled = stepWorkoutRest(now)
                stepActivePiece(now, piece)
                val programClosed = programErg &&
                    before !is PieceState.Done &&
                    piece.machine.state is PieceState.Done
                // The PM is released only when this tick moved the piece to Done and the workout
                // rest step didn't act.
                if (programClosed && !settled) releaseNow()
            }
            // Re-arms after every tick; the condition stops the loop once recording ends or no
            // deadline is left.
            ensureDeadline()
        }
    }
}
