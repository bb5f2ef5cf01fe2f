package se.selronex.takt.record

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgCounters
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ForceProfiles
import se.selronex.takt.core.geo.Fix
import se.selronex.takt.core.geo.FixFilter
import se.selronex.takt.core.metrics.ClosedSplit
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.StrokeRate
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.SessionMachine
import se.selronex.takt.core.stroke.StartGate
import se.selronex.takt.core.stroke.StrokeDetector
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.data.ForceCurveDao
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.diag.Diag

/**
 * Records a session and publishes its live state. A rowing session is driven by GPS + accelerometer;
 * an **erg** session (started with [SessionSource.ERG]) is driven by the [ErgSource]'s own counters.
 */
class SessionRecorder(
    private val dao: SessionDao,
    private val location: LocationSource,
    private val accel: AccelSource,
    private val heartRate: HeartRateSource,
    private val clock: Clock,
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
    private val mutex = Mutex()

    private val sessionMachine = SessionMachine()
    private val fixFilter = FixFilter()
    private val startGate = StartGate()

    private val _state = MutableStateFlow(RecorderState.IDLE)
    val state: StateFlow<RecorderState> = _state.asStateFlow()

    // Collector and tick jobs started by begin are kept here so they can be cancelled together.
    private val jobs = mutableListOf<Job>()
    private val countdown = CountdownDriver(scope)

    private var finished = false
    private var recording = false
    private var session: SessionEntity? = null
    private var active: ActivePiece? = null
    private var runner: WorkoutRunner? = null
    private var pieceCount = 0
    private var tickCount = 0
    private var workoutRestEndsAt: Long? = null
    private var releaseJob: Job? = null
    private var autoPauseEnabled = false
    private var lastFix: Fix? = null
    private var lastFixMillis: Long? = null
    private var lastStrokeId: Long? = null
    private var strokeRate = StrokeRate()
    // These are placeholders built at construction time; begin replaces them with the session's
    // own start time and rate window.
    private var liveMetrics = LiveMetrics(clock.nowMillis())
    private var autoPause = AutoPause(clock.nowMillis())
    private var splits = SplitRecorder(dao, onSplit)
    private var lastRestWarningSecond = Int.MAX_VALUE

    // Erg-driven session state.
    private var ergMode = false
    private var ergJob: Job? = null
    private var ergCounters = ErgCounters()
    private var ergRate: Int? = null
    private var ergRateMillis = 0L
    private var ergStrokeCount: Int? = null
    private var lastDragFactor: Int? = null
    private var lastErgStrokeRaw: Int? = null
    // Insertion order keeps the oldest pending power first, so it can be evicted once the
    // MAX_PENDING_POWER bound applies.
    private val pendingPower = LinkedHashMap<Int, Int>()
    private var ergKind: ErgKind? = null
    private var lastPeakForceLbs: Double? = null

    private var seenResetCount = 0

    /** The monitor's current erg-program target, for the screen. */
    private var ergProgram: ErgProgram? = null

    private var lastSnapshot: LiveSnapshot? = null

    /** Whether the current erg session runs a Performance Monitor program. */
    private var programErg = false

    private var pmEndSince: Long? = null

    private var pmEndSawTerminate = false

    private var pmSeenLive = false

    private var pmEndRequested = false

    // Volatile makes writes visible to a thread reading it without holding the mutex.
    @Volatile
    private var pmSettleUntil: Long = 0L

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
            startedAt = now,
            state = STATE_RECORDING,
            source = source,
            deviceId = erg?.serial?.value,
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
            jobs += scope.launch {
                location.fixes().collect { fix ->
                    lastFix = fix
                    liveMetrics.onFix(fix)
                    autoPause.onGpsFix(fix.speedKmh)
                    if (autoPause.autoStop) stop()
                }
            }
            // Accelerometer samples feed the stroke detector.
            jobs += scope.launch { accel.samples().collect { detector.onSample(it) } }
        } else {
            launchErgJobs(erg)
        }
        // Heart rate — common to both flows.
        jobs += scope.launch { heartRate.bpm().collect { liveMetrics.onHeartRate(it) } }
        // Piece lifecycle events from the session machine.
        jobs += scope.launch { sessionMachine.events.collect { events(it) } }
        // The 1 Hz tick — common to both flows.
        jobs += scope.launch {
            while (isActive) {
                // The delay comes before the tick, so the first tick lands one second after start.
                // delay also ends the loop promptly when the job is cancelled.
                delay(TICK_MILLIS)
                tick()
            }
        }
    }
}
