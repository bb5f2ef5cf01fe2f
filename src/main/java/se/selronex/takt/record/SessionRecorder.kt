package se.selronex.takt.record

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgCounters
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra
import se.selronex.takt.core.erg.ForceProfiles
import se.selronex.takt.core.erg.Pm5Programs
import se.selronex.takt.core.geo.Fix
import se.selronex.takt.core.geo.FixFilter
import se.selronex.takt.core.geo.Split
import se.selronex.takt.core.metrics.ClosedSplit
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.MotionTransition
import se.selronex.takt.core.metrics.ProjectedFinish
import se.selronex.takt.core.metrics.SegmentStats
import se.selronex.takt.core.metrics.StrokeRate
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceMachine
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.REST_WARNING_SECONDS
import se.selronex.takt.core.piece.SessionMachine
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.piece.nextThreshold
import se.selronex.takt.core.piece.secondsLeft
import se.selronex.takt.core.stroke.AccelSample
import se.selronex.takt.core.stroke.StartGate
import se.selronex.takt.core.stroke.StrokeDetector
import se.selronex.takt.core.stroke.StrokeEvent
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.ForceCurveDao
import se.selronex.takt.data.PieceSpecJson
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.data.entities.ForceCurveEntity
import se.selronex.takt.data.entities.FORCE_UNIT_LBS
import se.selronex.takt.data.entities.PieceEntity
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.StrokeEntity
import se.selronex.takt.data.entities.TrackPointEntity
import se.selronex.takt.diag.Diag

/** Calls [SessionRecorder.tick] once a second while the launched coroutine is active. */
internal fun SessionRecorder.tickLoop(scope: CoroutineScope) = scope.launch {
    while (isActive) {
        // Delay comes first, so the first tick lands a second after launch, and cancellation ends
        // the loop there.
        delay(1000L)
        tick()
    }
}

internal suspend fun SessionRecorder.collectFixes() = location.fixes()
    .catch { Diag.e("SessionRecorder", "Location source failed", it) }
    .collect(::onFix)

/**
 * catch only handles failures from the source; an exception thrown inside onSample still ends
 * collection.
 */
internal suspend fun SessionRecorder.collectAccel() = accel.samples()
    .catch { Diag.e("SessionRecorder", "Accelerometer source failed", it) }
    .collect(::onSample)

internal suspend fun SessionRecorder.collectHeartRate() = heartRate.bpm()
    .catch { Diag.e("SessionRecorder", "Heart rate source failed", it) }
    .collect(::onHeartRate)

/** Republishes the current point whenever the heart-rate connection state changes while recording. */
internal suspend fun SessionRecorder.watchConnection(): Nothing = heartRate.connected.collect {
    // The recording check and publish share one lock.
    mutex.withLock { if (recording) publish(clock.nowMillis()) }
}

/**
 * Records a session and publishes its live state. A rowing session is driven by GPS + accelerometer;
 * an **erg** session (started with [SessionSource.ERG]) is driven by the [ErgSource]'s own counters.
 *
 * Captures one rowing session: owns the DB writes and projects live numbers.
 *
 *  - [PieceMachine] tells you *where* you are in a piece;
 *  - [ActivePiece.blockStats] accrues what you *did* within the block (distance, strokes, elapsed);
 *  - this class merges both into a single live snapshot, and writes a PieceEntity per piece plus
 *    one BlockEntity per block.
 *
 * Piece totals sum only the work blocks; rests are not counted.
 */
class SessionRecorder(
    private val dao: SessionDao,
    internal val location: LocationSource,
    internal val accel: AccelSource,
    internal val heartRate: HeartRateSource,
    internal val clock: Clock,
    private val scope: CoroutineScope,
    /** Receives piece lifecycle events. */
    private val events: (PieceEvent) -> Unit,
    val profiles: StrokeProfiles = StrokeProfiles(),
    private val detector: StrokeDetector = StrokeDetector(profiles = profiles),
    /** Live read of the current settings — sampled at each [begin]. */
    private val options: () -> RecorderOptions = { RecorderOptions() },
    /** Called as each split closes. */
    private val onSplit: (ClosedSplit) -> Unit = {},
    /** The erg used for [SessionSource.ERG] sessions; null when no erg is available. */
    private val erg: ErgSource? = null,
    /** Per-stroke force profiles, cleared at each [begin]. */
    val forceProfiles: ForceProfiles = ForceProfiles(),
    /** Persists stroke force curves; may be null. */
    private val forceCurveDao: ForceCurveDao? = null,
    /** Called when a Performance Monitor program ends the piece. */
    private val onPmEnd: () -> Unit = {},
) {
    internal val mutex = Mutex()

    private val sessionMachine = SessionMachine()
    private val fixFilter = FixFilter()
    private val startGate = StartGate()

    private val mutableState = MutableStateFlow(RecorderState.IDLE)
    val state: StateFlow<RecorderState> = mutableState.asStateFlow()

    // Collector and tick jobs started by begin are kept here so they can be cancelled together.
    private val jobs = mutableListOf<Job>()
    private val countdown = CountdownDriver(scope)

    private var finished = false
    internal var recording = false
    private var session: SessionEntity? = null
    private var active: ActivePiece? = null
    private var runner: WorkoutRunner? = null
    private var pieceCount = 0
    private var tickCount = 0
    /** Wall-clock when the current workout rest ends, or null. */
    private var workoutRestEndsAt: Long? = null
    private var releaseJob: Job? = null
    private var autoPauseEnabled = false
    /** Last fix accepted by [fixFilter]; updated from [onFix]. */
    private var lastFix: Fix? = null
    /** Wall-clock of the last GPS fix; a fix older than 5 s reads as lost. Null until the first one. */
    private var lastFixMillis: Long? = null
    // Stroke that incoming force curves are filed against.
    private var lastStrokeId: Long? = null
    private var strokeRate = StrokeRate()
    // These are placeholders built at construction time; begin replaces them with the session's
    // own start time and rate window.
    private var liveMetrics = LiveMetrics(clock.nowMillis())
    private var autoPause = AutoPause(clock.nowMillis())
    private var splits = SplitRecorder(dao, onSplit)
    /**
     * Int.MAX_VALUE marks that no rest warning has been sent yet.
     */
    private var lastRestWarningSecond = Int.MAX_VALUE

    // Erg-driven session state.
    /** Whether this outing has adopted the erg as its input. */
    private var ergMode = false
    private var ergJob: Job? = null
    private var ergCounters = ErgCounters()
    private var ergRate: Int? = null
    private var ergRateMillis = 0L
    /** Stroke count last reported by the erg. */
    private var ergStrokeCount: Int? = null
    private var lastDragFactor: Int? = null
    private var lastErgStrokeRaw: Int? = null
    // Insertion order keeps the oldest pending power first, so it can be evicted once the
    // MAX_PENDING_POWER bound applies.
    private val pendingPower = LinkedHashMap<Int, Int>()
    private var ergKind: ErgKind? = null
    /** Peak drive force of the latest erg stroke in lbs; published only in erg mode. */
    private var lastPeakForceLbs: Double? = null

    private var seenResetCount = 0

    /** The monitor's current erg-program target, for the screen; the live program, kept for a retry. */
    internal var ergProgram: ErgProgram? = null

    private var lastSnapshot: LiveSnapshot? = null

    /** Whether the current erg session runs a Performance Monitor program. */
    private var programErg = false

    /** The moment the PM first reported the session's end, held until it has persisted. */
    private var pmEndSince: Long? = null

    /** Whether the PM reported a terminate while its end was pending. */
    private var pmEndSawTerminate = false

    /** Whether the PM went live this session. */
    private var pmSeenLive = false

    /** Set once the PM's end of its workout has been acted on. */
    private var pmEndRequested = false

    // Volatile makes writes visible to a thread reading it without holding the mutex.
    /** Until when the PM may still be reacting to the app's own commands. */
    @Volatile
    private var pmSettleUntil: Long = 0L

    /**
     * Cumulative distance at which the PM's programmed work began; left out of
     * the block's distance while the PM runs an accepted program.
     */
    private var pmWorkDistanceM: Double = 0.0

    /** DB row ids of recent strokes keyed by stroke index, for attaching force curves
     * (bounded by [MAX_REMEMBERED_STROKES]). */
    private val strokeIds = LinkedHashMap<Int, Long>()

    private companion object {
        const val BYTE_BITS = 8

        // 255 is the low eight bits, used together with BYTE_BITS to split or join byte values.
        const val BYTE_MASK = 255

        const val MIN_SAVED_DISTANCE_M = 100.0

        const val MIN_SAVED_STROKES = 50

        /** Average speed needs a real denominator. */
        const val MIN_AVERAGE_DISTANCE_M = 1.0
        // This pairs with MIN_AVERAGE_DISTANCE_M. An average is only meaningful once at least one
        // metre and one second have passed.
        const val MIN_AVERAGE_MILLIS = 1_000L

        const val TICK_MILLIS = 1000L

        const val TOTALS_EVERY_TICKS = 10

        const val MILLIS_PER_SECOND = 1000.0

        const val MILLIS_PER_MINUTE = 60_000.0

        const val MILLIS_PER_SECOND_LONG = 1000L

        const val GPS_FRESH_MILLIS = 5_000L

        const val RELEASE_DELAY_MILLIS = 15_000L

        const val PM_END_GRACE_MILLIS = 1_500L

        const val PM_SELF_RELEASE_SETTLE_MILLIS = 3_000L

        // SessionEntity.state values.
        const val STATE_RECORDING = "recording"
        const val STATE_STOPPED = "stopped"

        /** How long a reported erg stroke rate stays usable. */
        const val ERG_RATE_STALE_MILLIS = 5_000L

        /** How many strokes' power to remember until they are matched to a stroke. */
        const val MAX_PENDING_POWER = 32

        /** Distinct stroke indices remembered for force-curve attachment. */
        const val MAX_REMEMBERED_STROKES = 256

        const val TAG = "SessionRecorder"
    }

    /**
     * Starts recording. Returns false once the recorder has finished or when starting failed.
     */
    suspend fun start(source: SessionSource): Boolean = mutex.withLock {
        // Once finished, the recorder never records again; every later start returns false.
        if (finished) return@withLock false
        // A second start while recording returns true without calling begin, so a running session
        // is never reset.
        if (recording) return@withLock true
        // A failed start releases whatever it acquired; cancellation is cleaned up too, then rethrown.
        try {
            begin(source)
            return@withLock true
        } catch (ce: CancellationException) {
            abortStart()
            throw ce
        } catch (e: Exception) {
            Diag.e(TAG, "Starting the recorder failed", e)
            abortStart()
            return@withLock false
        }
    }

    private suspend fun begin(source: SessionSource) {
        val now = clock.nowMillis()
        // Snapshot the user's options — a live read at setup, held for the session.
        val settings = options()
        liveMetrics = LiveMetrics(now, settings.rateWindow)
        strokeRate = StrokeRate(settings.rateWindow)
        autoPause = AutoPause(now)
        splits = SplitRecorder(dao, onSplit)
        autoPauseEnabled = settings.autoPause
        val erg = if (source != SessionSource.ERG) {
            null
        } else {
            // An ERG start with no erg throws IllegalStateException here. start catches it, aborts
            // and returns false.
            checkNotNull(erg) { "Erg session without an erg source" }
        }
        // A program erg needs both an erg session and the setting; a rowing session never has one.
        programErg = erg != null && settings.programErg
        // Cancel any erg jobs left from a previous run before starting new ones.
        cancelErgJobs()
        ergProgram = null
        pmEndSince = null
        pmEndSawTerminate = false
        pmSeenLive = false
        pmEndRequested = false
        pmSettleUntil = 0L
        pmWorkDistanceM = 0.0
        ergMode = erg != null
        ergCounters = ErgCounters()
        ergRate = null
        ergRateMillis = 0L
        pendingPower.clear()
        lastDragFactor = null
        ergStrokeCount = null
        // UNKNOWN is stored as null, so the entity and the live state carry no kind rather than a
        // placeholder.
        ergKind = erg?.kind?.value?.takeIf { it != ErgKind.UNKNOWN }
        lastErgStrokeRaw = null
        lastPeakForceLbs = null
        seenResetCount = 0
        lastStrokeId = null
        strokeIds.clear()
        forceProfiles.clear()
        detector.reset()
        profiles.clear()
        startGate.reset()
        val entity = SessionEntity(
            startMillis = now,
            endMillis = null,
            state = STATE_RECORDING,
            distanceM = 0.0,
            movingMillis = 0L,
            strokes = 0,
            avgRateSpm = null,
            avgSplitSec = null,
            avgHeartRate = null,
            maxHeartRate = null,
            notes = null,
            source = source,
            ergSerial = erg?.serial?.value,
            ergKind = ergKind,
        )
        val id = dao.insertSession(entity)
        // The inserted entity has no id; this copy carries the database id for later updates.
        session = entity.copy(id = id)
        sessionMachine.start()
        // This is set only after the session row is inserted. If begin throws earlier, recording
        // stays false and a later start runs begin again.
        recording = true
        // Seed the first snapshot.
        lastSnapshot = liveMetrics.tick(now, clock.nowNanos())
        trackSplits(now)
        publish(now)
        if (erg == null) {
            // A rowing session: GPS fixes and accelerometer samples.
            jobs += scope.launch { collectFixes() }
            // Accelerometer samples feed the stroke detector.
            jobs += scope.launch { collectAccel() }
        } else {
            launchErgJobs(erg)
        }
        // Heart rate — common to both flows.
        jobs += scope.launch { collectHeartRate() }
        jobs += scope.launch { watchConnection() }
        // The 1 Hz tick — common to both flows. The delay comes before the tick, so the first tick
        // lands one second after start; delay also ends the loop promptly when the job is cancelled.
        jobs += tickLoop(scope)
    }

    /**
     * Each erg flow runs in its own job, kept in jobs.
     */
    private fun launchErgJobs(erg: ErgSource) {
        jobs += scope.launch {
            erg.samples().collect { sample -> onErgSample(sample) }
        }
        jobs += scope.launch {
            erg.strokes().collect { stroke -> onErgStroke(stroke) }
        }
        jobs += scope.launch { collectStrokeExtras(erg) }
        // Link changes are ignored while not recording; a CONNECTED link retries the program.
        jobs += scope.launch { collectErgLink(erg) }
        jobs += scope.launch { collectErgHint(erg) }
        jobs += scope.launch { collectForceCurves(erg) }
    }

    private suspend fun onErgSample(raw: ErgSample) {
        mutex.withLock {
            if (!recording) return
            val folded = ergCounters.apply(raw)
            pmWorkDistanceM = raw.pmWorkDistanceM
            // The counters restarted, so earlier stroke numbers no longer match new strokes.
            if (ergCounters.resetCount != seenResetCount) {
                seenResetCount = ergCounters.resetCount
                pendingPower.clear()
                strokeIds.clear()
                // Cleared so the first stroke after a restart is not dropped as a repeat of an old
                // count.
                lastErgStrokeRaw = null
            }
            val now = clock.nowMillis()
            // The first known kind sticks; until one is seen, knownKind() supplies the fallback.
            ergKind = if (ergKind == null && folded.kind != ErgKind.UNKNOWN) folded.kind else ergKind ?: knownKind()
            liveMetrics.onErgSample(now, folded.distanceM, folded.speedMps, folded.strokeRate, folded.powerW, folded.dragFactor, ergKind ?: ErgKind.UNKNOWN)
            folded.heartRate?.let { liveMetrics.onHeartRate(it, now) }
            folded.strokeRate?.let { ergRate = it; ergRateMillis = now }
            folded.dragFactor?.let { lastDragFactor = it }
            ergStrokeCount = folded.strokeCount
            lastSnapshot = liveMetrics.snapshot(now, clock.nowNanos())
            watchPmEnd(raw, now)
            // Flags advance in order: pmWorked needs workStarted, and leftWorkout needs pmWorked.
            ergProgram?.let { program ->
                if (program.workStarted && raw.pmProgrammedWork) program.pmWorked = true
                if (program.pmWorked && raw.pmWaitingOrEnded) program.leftWorkout = true
            }
            if (erg?.link?.value == ErgLink.CONNECTED) retryProgram()
            active?.let { piece ->
                val events = piece.machine.tick(now, liveMetrics.cumulativeDistanceM, blockStartDistance())
                // Segments are refreshed before the events are handled.
                if (events.isNotEmpty()) { refreshSegments(now); handle(piece, events, now) }
            }
            publish(now)
        }
    }

    private suspend fun onErgStroke(stroke: ErgStroke) {
        mutex.withLock {
            if (!recording) return
            // The same stroke may be reported more than once.
            if (lastErgStrokeRaw != null && stroke.strokeCount == lastErgStrokeRaw) return
            lastErgStrokeRaw = stroke.strokeCount
            lastPeakForceLbs = stroke.peakForce
            val strokeEvent = StrokeEvent(clock.nowNanos(), Float.MAX_VALUE)
            onStroke(strokeEvent, stroke)?.let { id -> lastStrokeId = id
                val strokeCount = stroke.strokeCount; strokeIds[strokeCount] = id
                // LinkedHashMap keeps insertion order, so the first key is the oldest stroke; the
                // map never holds more than 256 entries.
                if (strokeIds.size > MAX_REMEMBERED_STROKES) strokeIds.remove(strokeIds.keys.first())
                // Power that arrived early is written once its row exists and then removed from
                // pending.
                pendingPower.remove(strokeCount)?.let { power -> dao.updateStrokePower(id, power) } }
        }
    }

    internal suspend fun onErgStrokeExtra(extra: ErgStrokeExtra) {
        mutex.withLock {
            if (!recording) return
            // Power whose stroke row is not recorded yet is held in pendingPower.
            val strokeId = strokeIds[extra.strokeCount]
            if (strokeId != null) dao.updateStrokePower(strokeId, extra.powerW)
            else { pendingPower[extra.strokeCount] = extra.powerW
                // Drops the oldest pending power once more than 32 strokes wait, so power for rows
                // that never appear cannot pile up.
                if (pendingPower.size > MAX_PENDING_POWER) pendingPower.remove(pendingPower.keys.first()) }
        }
    }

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
                    samples = curve.toLittleEndian(),
                    unit = FORCE_UNIT_LBS,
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
            bytes[i * 2] = (sample and BYTE_MASK).toByte()
            bytes[i * 2 + 1] = ((sample shr BYTE_BITS) and BYTE_MASK).toByte()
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
        mutableState.value = RecorderState.IDLE.copy(session = SessionState.STOPPED)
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
            Diag.e(TAG, "Removing the unstarted session failed", failure)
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
        if (liveMetrics.outing.distanceM < MIN_SAVED_DISTANCE_M && savedStrokes() < MIN_SAVED_STROKES && pieceCount == 0) {
            dao.deleteSession(current.id)
            session = null
            mutableState.value = RecorderState.IDLE.copy(session = SessionState.STOPPED)
            return StopOutcome.Discarded
        }
        // The saved row carries totals up to `now` and is marked "stopped".
        val stopped = totals(current, now).copy(endMillis = now, state = STATE_STOPPED)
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

    private fun clearPmEnd() {
        pmEndSince = null
        pmEndSawTerminate = false
    }

    /** True while an erg command runs or its effects may still show on the PM. */
    private fun ownCommandsAffectPm(now: Long): Boolean {
        return ergJob?.isActive == true || now < pmSettleUntil
    }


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

    /** Sends the program to the PM on the erg job: all its frames, the result landing on its ticket. */
    private fun launchProgram(program: ErgProgram) {
        val erg = erg ?: return
        launchErg { programErg(erg, program) }
    }

    /** Programs the PM once more after a failed attempt, before any work has started. */
    internal fun retryProgram() {
        val program = ergProgram ?: return
        if (!program.failed || program.retried) return
        // One retry only, and only while the piece is armed, no work block has started and the
        // workout is on its first step.
        if (active?.machine?.state !is PieceState.Armed) return
        if ((active?.workBlocksStarted ?: 0) > 0) return
        if ((runner?.index ?: 0) > 0) return
        program.retried = true
        program.failed = false
        Diag.i(TAG, "Programming the PM again")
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
        if (now - since <= PM_END_GRACE_MILLIS) {
            return
        }
        val program = ergProgram
        // Only an accepted program whose work has started, with no terminate seen, counts as the
        // PM finishing the app's piece; anything else stops the session.
        if (program != null && program.accepted && program.workStarted && !pmEndSawTerminate) {
            // The PM finished the app's programmed piece: complete it and release the PM.
            clearPmEnd()
            Diag.i(TAG, "The PM finished the app's programmed piece, releasing it")
            // The piece completes at the moment the end was first reported, not after the wait.
            finishProgrammedPiece(since)
            return
        }
        // The PM ended its workout on its own: stop the session.
        pmEndRequested = true
        Diag.w(TAG, "The PM ended its workout, stopping the session")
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
    internal fun launchErg(block: suspend () -> Unit) {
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
            pmSettleUntil = clock.nowMillis() + PM_SELF_RELEASE_SETTLE_MILLIS
        }
        ergJob = job
    }

    /** Releases the PM once the release delay has passed ([scheduleRelease] in ScheduleRelease.kt). */
    private fun scheduleRelease() {
        val erg = erg ?: return
        if (programErg && recording) {
            // Only one pending release is kept.
            releaseJob?.cancel()
            releaseJob = scope.launch {
                scheduleRelease(scope, erg)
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

    internal suspend fun releaseSafely(source: ErgSource) {
        try {
            source.release()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Diag.e(TAG, "Releasing the PM failed", e)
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
                workoutRestEndsAt = atMillis + restAfterCurrent * MILLIS_PER_SECOND_LONG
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
            mutex.withLock {
            val piece = active ?: return@launch
            val now = clock.nowMillis()
            clearWorkout()
            // The workout is cleared first so finishing arms no further steps.
            handle(piece, piece.machine.finish(now), now)
            }
        }
    }

    /** Pauses an open piece; a fixed one is abandoned. */
    fun pauseOrAbandonPiece() {
        scope.launch {
            mutex.withLock {
            val piece = active ?: return@launch
            val now = clock.nowMillis()
            if (piece.machine.spec is PieceSpec.Open) {
                pauseActive(now)
            } else {
                abandonActive(now)
            }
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
            mutex.withLock {
            val piece = active ?: return@launch
            if (piece.machine.state !is PieceState.Paused) return@launch
            val now = clock.nowMillis()
            handle(piece, piece.machine.resume(now, liveMetrics.cumulativeDistanceM), now)
            }
        }
    }

    fun abandonPiece() {
        scope.launch {
            mutex.withLock { abandonActive(clock.nowMillis()) }
        }
    }

    /** The earliest of the workout rest's end and the piece's own deadline. */
    private fun nextDeadline(): Long? =
        listOfNotNull(workoutRestEndsAt, active?.machine?.nextDeadline()).minOrNull()

    private fun ensureDeadline() {
        // The driver repeats [deadlineStep] after the delay it returns; the condition stops the
        // loop once recording ends or no deadline is left.
        countdown.ensure({ recording && nextDeadline() != null }, ::deadlineStep)
    }

    /** Advances the workout rest step and the active piece, then returns the delay until the next
     *  tick, aligned to the earliest pending deadline in whole seconds; null when nothing's pending. */
    suspend fun deadlineStep(): Long? {
        mutex.withLock {
            if (!recording) return null
            val now = clock.nowMillis()
            var changed = stepWorkoutRest(now, true)
            val settled = changed
            val piece = active
            if (piece != null) {
                val before = piece.machine.state
                if (stepActivePiece(now, piece)) changed = true
                val programClosed = programErg &&
                    before !is PieceState.Done &&
                    piece.machine.state is PieceState.Done
                // The PM is released only when this tick moved the piece to Done and the workout
                // rest step didn't act.
                if (programClosed && !settled) releaseNow()
            }
            // At most one publish per tick.
            if (changed) publish(now)
            val deadline = nextDeadline()
            if (deadline != null) {
                // Delay to the next whole-second boundary before the deadline, in 1..1000 ms: 2500
                // ms away gives 2499 % 1000 + 1 = 500. A passed deadline gives a negative
                // remainder, which maxOf raises to 1.
                return maxOf(1L, (deadline - now - 1L) % MILLIS_PER_SECOND_LONG + 1L)
            }
            countdown.clear()
            return null
        }
    }

    suspend fun onFix(fix: Fix) {
        mutex.withLock {
            if (!recording) return@withLock
            val now = clock.nowMillis()
            val stamped = fix.copy(timeMillis = now)
            // Metrics see every stamped fix, including ones the filter rejects.
            liveMetrics.onFix(stamped)
            if (fixFilter.accept(stamped)) {
                lastFix = stamped
                lastFixMillis = now
            }
        }
    }

    suspend fun onHeartRate(bpm: Int) {
        mutex.withLock {
            if (!recording) return@withLock
            liveMetrics.onHeartRate(bpm, clock.nowMillis())
        }
    }

    suspend fun onSample(sample: AccelSample) {
        // Detection runs outside the lock; only a detected stroke takes the mutex and rechecks
        // recording.
        val event = detector.add(sample) ?: return
        mutex.withLock { if (recording) onStroke(event) }
    }

    internal suspend fun onStroke(stroke: StrokeEvent, erg: ErgStroke? = null): Long? {
        // Without a session, the stroke is dropped: nothing is stored or published, and null is
        // returned.
        val current = session ?: return null
        // On the erg, stroke timing feeds neither profiles nor the rate; the rate comes from the
        // erg instead.
        if (!ergMode) profiles.onStroke(stroke.timeNanos)
        val now = clock.nowMillis()
        // Auto-pause runs before the piece state is read, so a pause or resume caused by this
        // stroke already decides whether the stroke is linked to the piece.
        applyAutoPause(autoPause.onStroke(now, autoPauseEnabled, liveMetrics.outing), now)
        val started = active
        // The active piece, unless it is paused; strokes are only linked to a running piece.
        val running = if (started != null && started.machine.state !is PieceState.Paused) started else null
        // At the start of the first block, strokes are ignored until the start gate accepts their amplitude.
        val holdForReference = started != null && startsFirstBlock(started) && !startGate.accepts(stroke.amplitude)
        // The gate sees this stroke's amplitude only after it was judged, so a stroke is never
        // compared against itself.
        startGate.onStroke(stroke.amplitude)
        val events = if (!holdForReference) {
            // The machine gets the distance from before this stroke, because live metrics are only
            // updated further down.
            started?.machine?.onStroke(now, liveMetrics.cumulativeDistanceM, blockStartDistance()) ?: emptyList()
        } else emptyList()
        val fired = events.any { it is PieceEvent.Started }
        // A start is handled before the row is written; all other events wait until after the
        // insert.
        if (started != null && fired) handle(started, events, now)

        if (started != null) ensureDeadline()

        liveMetrics.onStroke(stroke, now)
        trackSplits(now)
        if (!ergMode) strokeRate.onStroke(stroke.timeNanos)

        val cumulative = liveMetrics.cumulativeDistanceM

        // Current segment, or the whole outing if no segment is running.
        val metricSource = liveMetrics.segment ?: liveMetrics.outing

        // On the erg, the last reported rate only counts while it is at most 5 s old.
        val strokeSpm: Int? = if (ergMode) ergRate?.takeIf { now - ergRateMillis <= ERG_RATE_STALE_MILLIS } else strokeRate.spm(stroke.timeNanos)
        val driveDistance = metricSource.distancePerStrokeM()
        val pieceId = running?.entity?.id
        val blockId = running?.block?.id

        val row = StrokeEntity(
            sessionId = current.id,
            timeMillis = now,
            rateSpm = strokeSpm,
            driveDistanceM = driveDistance,
            cumulativeDistanceM = cumulative,
            pieceId = pieceId,
            blockId = blockId,
            driveLengthM = erg?.driveLengthM?.toFloat(),
            driveMillis = erg?.driveMillis?.toInt(),
        )
        val strokeId = dao.insertStroke(row)

        // Piece events other than a start are handled after the stroke is stored.
        if (started != null && !fired) handle(started, events, now)

        // The snapshot is only updated once one exists; while it is null it stays null.
        lastSnapshot = lastSnapshot?.copy(
            rateSpm = strokeSpm,
            distanceM = (liveMetrics.segment ?: liveMetrics.outing).distanceM,
            elapsedMillis = (liveMetrics.segment ?: liveMetrics.outing).elapsedMillis(now),
            strokes = (liveMetrics.segment ?: liveMetrics.outing).strokes,
            distancePerStrokeM = (liveMetrics.segment ?: liveMetrics.outing).distancePerStrokeM(),
            avgRateSpm = (liveMetrics.segment ?: liveMetrics.outing).avgRateSpm(),
            avgSplitSec = (liveMetrics.segment ?: liveMetrics.outing).avgSplitSec(liveMetrics.paceDistanceM),
        )
        publish(now)
        return strokeId
    }

    /** True while the first block is armed and no countdown is running. */
    private fun startsFirstBlock(piece: ActivePiece): Boolean {
        val state = piece.machine.state
        return piece.blockIndex == 0 && state is PieceState.Armed &&
            state.countdownEndsAt == null
    }

    private suspend fun updateAutoPause(now: Long) {
        // Options are read on every tick, so toggling auto-pause takes effect on the next tick
        // without restarting the recorder.
        autoPauseEnabled = options().autoPause
        applyAutoPause(autoPause.onTick(now, liveMetrics.speedMps(now), autoPauseEnabled, liveMetrics.outing), now)
    }

    /** Applies an auto-pause transition to the active piece, only when it is an open piece. */
    private suspend fun applyAutoPause(transition: MotionTransition?, now: Long) {
        val piece = active ?: return
        // Auto-pause only applies to open pieces. Other piece kinds ignore motion transitions.
        if (piece.spec !is PieceSpec.Open) return
        when (transition) {
            MotionTransition.PAUSE ->
                if (piece.machine.state is PieceState.Running) handle(piece, piece.machine.pause(now, auto = true), now)
            MotionTransition.RESUME ->
                if ((piece.machine.state as? PieceState.Paused)?.auto == true) {
                    handle(piece, piece.machine.resume(now, liveMetrics.cumulativeDistanceM), now)
                }
            null -> Unit
        }
    }

    private fun refreshSegments(now: Long) {
        lastSnapshot = liveMetrics.tick(now, clock.nowNanos())
    }

    /** Passes the current outing to the split recorder, optionally announcing new splits. */
    private suspend fun trackSplits(now: Long, announce: Boolean = true) {
        val session = session ?: return
        splits.track(session.id, liveMetrics.outing, now, announce)
    }

    /**
     * One tick: update auto-pause, live metrics and splits, drive the piece machine,
     * write track points, persist the totals every tenth tick and publish state.
     */
    internal suspend fun tick() = mutex.withLock {
        // With no session or while not recording, the tick does nothing and tickCount does not
        // advance.
        val current = session ?: return@withLock
        if (!recording) return@withLock
        val now = clock.nowMillis()
        // Distance is read before the metrics tick. The piece machine and both track points use
        // the distance as of the previous tick.
        val liveDistance = liveMetrics.cumulativeDistanceM
        updateAutoPause(now)
        val snapshot = liveMetrics.tick(now, clock.nowNanos())
        lastSnapshot = snapshot
        trackSplits(now)

        val piece = active
        if (piece != null) {
            val events = piece.machine.tick(now, liveDistance, blockStartDistance())
            handle(piece, events, now)
        }
        stepWorkoutRest(now)

        // A paused piece is not tagged on track points, so their piece and block ids stay null
        // until it resumes.
        val currentRunning = piece?.takeIf { it.machine.state !is PieceState.Paused }

        // In erg mode, both this point and a fix point can be written in the same tick.
        if (ergMode) {
            dao.insertTrackPoint(
                TrackPointEntity(
                    sessionId = current.id,
                    timeMillis = now,
                    lat = null,
                    lon = null,
                    altitudeM = null,
                    speedMps = snapshot.speedMps,
                    accuracyM = 0f,
                    distanceM = liveDistance,
                    heartRate = snapshot.heartRate,
                    rateSpm = snapshot.rateSpm,
                    pieceId = currentRunning?.entity?.id,
                    blockId = currentRunning?.block?.id,
                ),
            )
        }
        // A fix counts only if it is at most 5000 ms old, with exactly 5000 included. With no fix
        // yet, no position point is written.
        val fixWithin5s = lastFixMillis?.let { now - it <= GPS_FRESH_MILLIS } ?: false
        val fix = if (fixWithin5s) lastFix else null
        if (fix != null) {
            dao.insertTrackPoint(
                TrackPointEntity(
                    sessionId = current.id,
                    timeMillis = now,
                    lat = fix.lat,
                    lon = fix.lon,
                    altitudeM = fix.altitudeM,
                    speedMps = fix.speedMps,
                    accuracyM = fix.accuracyM,
                    distanceM = liveDistance,
                    heartRate = snapshot.heartRate,
                    rateSpm = snapshot.rateSpm,
                    pieceId = currentRunning?.entity?.id,
                    blockId = currentRunning?.block?.id,
                ),
            )
        }

        // Totals are written on the 10th, 20th and later ticks. With no active piece, only the
        // session row is updated.
        tickCount++
        if (tickCount % TOTALS_EVERY_TICKS == 0) persistTotals(current, piece, now)
        publish(now)
    }

    private suspend fun persistTotals(
        current: SessionEntity,
        piece: ActivePiece?,
        now: Long,
    ) {
        val updatedSession = totals(current, now)
        dao.updateSession(updatedSession)
        // The cached session is replaced so later totals build on the row just written.
        session = updatedSession
        val entity = piece?.entity
        // A piece with no entity skips its update, but its block may still be updated.
        if (piece != null && entity != null) {
            val updated = withTotals(entity, pieceTotals(piece, now))
            dao.updatePiece(updated)
            piece.entity = updated
        }
        val block = piece?.block
        val stats = piece?.blockStats
        if (piece != null && block != null && stats != null) {
            val updated = withStats(block, stats, now)
            dao.updateBlock(updated)
            piece.block = updated
        }
    }

    class ActivePiece(val machine: PieceMachine, val spec: PieceSpec, val metronome: Metronome?) {
        var entity: PieceEntity? = null
        var block: BlockEntity? = null
        var workBlocksStarted = 0
        var blockIndex = 0

        /** Live accrual for the open block (distance/strokes/elapsed). Reset when a block opens; folded
         *  into the block entity on close. Null between blocks. */
        var blockStats: SegmentStats? = null

        /** Totals from work blocks already closed in this piece. The live UI adds the open block. */
        var closedDistanceM: Double = 0.0
        var closedMillis: Long = 0L
        var closedStrokes: Int = 0
    }

    /** The frames to send for a programmed erg workout, and how the erg has responded so far. */
    class ErgProgram(val frames: List<ByteArray>) {
        var accepted = false
        var failed = false
        var retried = false
        var workStarted = false
        var pmWorked = false
        var leftWorkout = false
    }

    private class Totals(
        val distanceM: Double,
        val movingMillis: Long,
        val strokes: Int,
        val paceDistanceM: Double
    ) {
        /**
         * Strokes per minute; null under one second or with no strokes. For example, 30 strokes
         * over 90,000 ms gives 30 / 1.5 = 20 spm.
         */
        fun avgRateSpm(): Double? =
            if (movingMillis < MIN_AVERAGE_MILLIS || strokes <= 0) null
            else strokes / (movingMillis / MILLIS_PER_MINUTE)

        /**
         * Null under one second or one metre. For example, 500 m over 120,000 ms is a speed of 500
         * / 120 ≈ 4.17 m/s, which is then turned into a split over paceDistanceM.
         */
        fun avgSplitSec(): Double? =
            if (movingMillis < MIN_AVERAGE_MILLIS || distanceM < MIN_AVERAGE_DISTANCE_M) null
            else Split.secondsPer(distanceM / (movingMillis / MILLIS_PER_SECOND), paceDistanceM)
    }

    private suspend fun openBlock(piece: ActivePiece, entity: PieceEntity, work: Boolean, now: Long, distanceM: Double) {
        // Post-increment: the first block gets index 0, and rests advance the index too.
        val block = BlockEntity(
            pieceId = entity.id, index = piece.blockIndex++, work = work, startMillis = now,
            endMillis = null, distanceM = 0.0, movingMillis = 0L, strokes = 0, avgRateSpm = null, avgSplitSec = null
        )
        val id = dao.insertBlock(block)
        // Keeps the inserted row id so the later updateBlock targets this row.
        piece.block = block.copy(id = id)
        // The segment starts at the given cumulative distance; handing it to liveMetrics is what
        // makes live accrual land in this block.
        val segment = SegmentStats(startMillis = now, startDistanceM = distanceM)
        piece.blockStats = segment
        liveMetrics.segment = segment
    }

    private suspend fun closeBlock(piece: ActivePiece, now: Long) {
        val block = piece.block
        val stats = piece.blockStats
        // Even with nothing to write, the segment is detached so live metrics stop accruing into
        // it.
        if (block == null || stats == null) {
            piece.block = null; piece.blockStats = null; liveMetrics.segment = null; return
        }
        val finalized = withStats(block, stats, now).copy(endMillis = now)
        dao.updateBlock(finalized)
        // Every block row is written, but only work blocks add to the piece's closed totals.
        if (block.work) {
            piece.closedDistanceM += stats.distanceM
            piece.closedMillis += stats.elapsedMillis(now)
            piece.closedStrokes += stats.strokes
        }
        piece.block = null; piece.blockStats = null; liveMetrics.segment = null
    }

    private suspend fun finishPiece(piece: ActivePiece, now: Long, abandoned: Boolean) {
        // Closing the block first folds an open work block into the closed totals and clears
        // blockStats, so pieceTotals below counts it exactly once.
        closeBlock(piece, now)
        // Without an entity the block is still closed, but no piece row is written.
        val entity = piece.entity ?: return
        dao.updatePiece(withTotals(entity, pieceTotals(piece, now)).copy(endMillis = now, abandoned = abandoned))
        // A null entity marks the piece as finished; withPieceTotals and pieceMovingMillis check for it.
        piece.entity = null
    }

    private fun pieceTotals(piece: ActivePiece, now: Long, live: Boolean = false): Totals {
        // Only an open work block adds to the piece; a rest block's live stats are left out, so
        // rests never count towards piece totals.
        val stats = piece.blockStats?.takeIf { piece.block?.work == true }
        // When live (erg mode), the open block's distance is read against the current cumulative
        // distance rather than the distance stored in its stats.
        val blockDistance = stats?.let { if (live) it.distanceAt(liveMetrics.cumulativeDistanceM) else it.distanceM } ?: 0.0
        return Totals(
            distanceM = piece.closedDistanceM + blockDistance,
            movingMillis = piece.closedMillis + (stats?.elapsedMillis(now) ?: 0L),
            strokes = piece.closedStrokes + (stats?.strokes ?: 0),
            paceDistanceM = liveMetrics.paceDistanceM,
        )
    }

    private fun withTotals(entity: PieceEntity, totals: Totals): PieceEntity = entity.copy(
        distanceM = totals.distanceM,
        movingMillis = totals.movingMillis,
        strokes = totals.strokes,
        avgRateSpm = totals.avgRateSpm(),
        avgSplitSec = totals.avgSplitSec()
    )

    private fun withStats(block: BlockEntity, stats: SegmentStats, now: Long): BlockEntity = block.copy(
        distanceM = stats.distanceM,
        movingMillis = stats.elapsedMillis(now), // wall-clock the block spanned — not summed splits
        strokes = stats.strokes,                 // actual counted strokes — not distance/spacing
        avgRateSpm = stats.avgRateSpm(),
        avgSplitSec = stats.avgSplitSec(liveMetrics.paceDistanceM)
    )

    internal fun publish(now: Long) {
        val piece = active
        val distance = liveMetrics.cumulativeDistanceM
        mutableState.value = RecorderState(
            session = sessionMachine.state,
            sessionId = session?.id,
            snapshot = lastSnapshot?.copy(wallMillis = now, projectedMillis = projectedMillis(piece, now))?.let { base ->
                withPieceTotals(base, piece, now)
            },
            piece = piece?.machine?.state ?: PieceState.None,
            pieceSpec = piece?.spec,
            remaining = piece?.machine?.remaining(now, distance),
            blockLabel = piece?.let { label(it) },
            gpsOk = lastFixMillis?.let { now - it <= GPS_FRESH_MILLIS } ?: false,
            hrConnected = heartRate.connected.value,
            outingDistanceM = liveMetrics.outing.distanceM,
            paused = liveMetrics.outing.paused,
            metronome = piece?.metronome?.takeUnless { piece.machine.state == PieceState.Done },
            pieceMovingMillis = if (piece?.entity != null) pieceTotals(piece, now).movingMillis else null,
            source = session?.source ?: SessionSource.WATER,
            workoutStep = runner?.let { it.index + 1 to it.count },
            workoutRestEndsAt = workoutRestEndsAt,
            link = if (ergMode) erg?.link?.value else null,
            ergStrokeCount = ergStrokeCount,
            ergHint = if (ergMode) erg?.hint?.value else null,
            ergKind = knownKind(),
            lastPeakForceLbs = if (ergMode) lastPeakForceLbs else null,
        )
    }

    private fun withPieceTotals(snapshot: LiveSnapshot, piece: ActivePiece?, now: Long): LiveSnapshot {
        // Only open-ended pieces that are still recording get piece totals; other snapshots pass
        // through unchanged.
        if (piece == null || piece.spec !is PieceSpec.Open || piece.entity == null) return snapshot
        val totals = pieceTotals(piece, now, live = ergMode)
        // Metres per stroke in the piece's own frame (piece distance ÷ piece strokes).
        val distancePerStroke = if (totals.strokes > 0) totals.distanceM / totals.strokes else null
        return snapshot.copy(
            distanceM = totals.distanceM,
            elapsedMillis = totals.movingMillis,
            strokes = totals.strokes,
            distancePerStrokeM = distancePerStroke,
            avgRateSpm = totals.avgRateSpm(),
            avgSplitSec = totals.avgSplitSec(),
        )
    }

    private fun projectedMillis(piece: ActivePiece?, now: Long): Long? {
        // Projection needs an open block and a running piece; rests and finished pieces yield
        // null.
        if (piece == null || piece.blockStats == null) return null
        if (piece.machine.state !is PieceState.Running) return null
        val target = piece.machine.remaining(now, liveMetrics.cumulativeDistanceM)?.meters ?: return null
        // Uses the open block's own elapsed time and distance against the metres still remaining.
        return ProjectedFinish.millis(piece.blockStats?.elapsedMillis(now) ?: 0L, piece.blockStats?.distanceM ?: 0.0, target.toDouble())
    }

    private fun label(piece: ActivePiece): String? {
        val spec = piece.spec
        val state = piece.machine.state
        return when {
            // Intervals are shown 1-based. Outside running and rest, the label names the next
            // interval from workBlocksStarted.
            state == PieceState.Done -> null
            spec is PieceSpec.Intervals -> when (state) {
                is PieceState.Running -> "Interval ${state.block + 1}/${spec.count} · work"
                is PieceState.Rest -> "Interval ${state.block + 1}/${spec.count} · rest"
                else -> "Interval ${piece.workBlocksStarted + 1}/${spec.count} · work"
            }
            else -> spec.label()
        }
    }

    /**
     * Applies the machine's [events] to the piece's rows and passes each on to the listener:
     * Started opens the piece (on its first start) and a work block, BlockFinished closes the
     * block, RestStarted opens a rest block, Paused closes the open block, Finished finishes the
     * piece and steps a workout, Abandoned writes the piece as abandoned.
     */
    private suspend fun handle(piece: ActivePiece, events: List<PieceEvent>, now: Long, fromDriver: Boolean = false) {
        // A rest starts where the block before it finished.
        var blockEnd = now
        for (event in events) {
            this.events(event)
            when (event) {
                PieceEvent.Started -> {
                    val running = piece.machine.state as? PieceState.Running
                    val at = running?.blockStartMillis ?: now
                    val current = session
                    if (piece.entity == null && piece.workBlocksStarted == 0 && current != null) {
                        val entity = PieceEntity(
                            sessionId = current.id, index = pieceCount++, spec = PieceSpecJson.encode(piece.spec),
                            startMillis = at, endMillis = null, distanceM = 0.0, movingMillis = 0L, strokes = 0,
                            avgRateSpm = null, avgSplitSec = null, abandoned = false,
                        )
                        piece.entity = entity.copy(id = dao.insertPiece(entity))
                    }
                    // A rest block before this work block ends as it starts.
                    closeBlock(piece, at)
                    piece.entity?.let { openBlock(piece, it, work = true, now = at, running?.blockStartDistanceM ?: blockStartDistance()) }
                    piece.workBlocksStarted++
                    ergProgram?.workStarted = true
                }
                is PieceEvent.BlockFinished -> {
                    blockEnd = event.atMillis
                    closeBlock(piece, blockEnd)
                }
                is PieceEvent.RestStarted ->
                    piece.entity?.let { openBlock(piece, it, work = false, now = blockEnd, liveMetrics.cumulativeDistanceM) }
                PieceEvent.Paused -> closeBlock(piece, now)
                is PieceEvent.Finished -> {
                    finishPiece(piece, event.atMillis, abandoned = false)
                    if (onWorkoutStepFinished(event.atMillis, fromDriver)) this.events(PieceEvent.WorkoutRestStarted)
                    // The PM is released after the last piece of a run, not between workout steps.
                    if (runner == null) scheduleRelease()
                }
                PieceEvent.Abandoned -> finishPiece(piece, now, abandoned = true)
                else -> Unit
            }
        }
    }

    /** Abandons [piece] as of [now] if it is still under way; a finished piece is left as it is. */
    private suspend fun settleAndAbandon(piece: ActivePiece, now: Long) {
        handle(piece, piece.machine.abandon(), now)
    }

    /** Ticks the active piece's machine; returns whether that produced any events. */
    private suspend fun stepActivePiece(now: Long, piece: ActivePiece): Boolean {
        val events = piece.machine.tick(now, liveMetrics.cumulativeDistanceM, blockStartDistance())
        if (events.isEmpty()) return false
        refreshSegments(now)
        handle(piece, events, now, true)
        return true
    }

    /** Strokes written to the session so far. */
    private fun savedStrokes(): Int = liveMetrics.outing.strokes

    /** The session row with the outing's totals up to [now]. On the erg, its own stroke count. */
    private fun totals(current: SessionEntity, now: Long): SessionEntity {
        val outing = liveMetrics.outing
        return current.copy(
            distanceM = outing.distanceM,
            movingMillis = outing.elapsedMillis(now),
            elapsedMillis = now - current.startMillis,
            strokes = ergStrokeCount ?: outing.strokes,
            avgRateSpm = outing.avgRateSpm(),
            avgSplitSec = outing.avgSplitSec(liveMetrics.paceDistanceM),
            avgHeartRate = outing.avgHeartRate(),
            maxHeartRate = outing.maxHeartRate(),
            dragFactor = lastDragFactor,
            ergKind = knownKind(),
        )
    }

    /** The erg's kind once known: the first one its samples reported, else the source's own. */
    private fun knownKind(): ErgKind? = ergKind ?: erg?.kind?.value?.takeIf { ergMode && it != ErgKind.UNKNOWN }

    /**
     * Arms the workout's first step under a [WorkoutRunner] over its steps; with the PM5 connected,
     * the whole workout is programmed into it as variable intervals.
     */
    private suspend fun armWorkoutAction(workout: Workout) = mutex.withLock {
        val workoutRunner = WorkoutRunner(workout.steps)
        val first = workoutRunner.current() ?: return@withLock
        ergProgram = null
        armStepLocked(first, workoutRunner)
        if (erg?.link?.value != ErgLink.CONNECTED) return@withLock
        Pm5Programs.workoutBlocks(workout.steps)?.let { programErgFrames(Pm5Programs.variableIntervals(it)) }
    }

    /** A failing stroke-extras flow is logged; power then stays off the strokes. */
    internal fun onStrokeExtrasFailed(failure: Throwable) {
        Diag.e(TAG, "Erg stroke extras failed", failure)
    }
}
