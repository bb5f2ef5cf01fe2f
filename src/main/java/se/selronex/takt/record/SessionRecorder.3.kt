package se.selronex.takt.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.core.erg.ErgCounters
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.StrokeRate
import se.selronex.takt.core.stroke.StrokeEvent
import se.selronex.takt.data.SessionDao

class SessionRecorder(
    private val clock: Clock,
    private val dao: SessionDao,
    private val scope: CoroutineScope,
    private val heartRate: HeartRateSource,
    private val erg: ErgSource? = null,
    liveMetrics: LiveMetrics = LiveMetrics(),
) {
    /** What the ERG is currently programmed to do. */
    var ergProgram: ErgProgram? = null

    var liveMetrics: LiveMetrics = liveMetrics
        private set
    var ergCounters: ErgCounters = ErgCounters()
        private set

    private val mutex = Mutex()
    private val jobs = mutableListOf<Job>()
    var recording = false
        private set
    private var strokeRate = StrokeRate()
    private var ergKind: ErgKind? = null
    private var ergRate: Int? = null
    private var ergRateMillis: Long = 0L
    var active: ActivePiece? = null
    private var seenResetCount = 0
    private var lastErgStrokeRaw: Int? = null
    private var lastPeakForceLbs: Double? = null
    private var lastDragFactor: Int? = null
    private var ergStrokeCount: Int? = null
    private var lastStrokeId: Long? = null
    private var lastSnapshot: LiveSnapshot? = null

    /** Firmware-reported work distance for the current PM program. */
    private var pmWorkDistanceM = 0.0
    /** Stroke nr -> recorded stroke id, so per-stroke power can land on its row. */
    private val strokeIds = LinkedHashMap<Int, Long>()
    /** Per-stroke power that arrived before its stroke row was recorded. */
    private val pendingPower = LinkedHashMap<Int, Int>()

    /**
     * Each erg flow runs in its own job, kept in jobs.
     */
    private fun launchErgJobs(erg: ErgSource) {
        jobs += scope.launch {
            erg.state.collect { s -> onErgSample(s) }
        }
        jobs += scope.launch {
            erg.strokes.collect { st -> onErgStroke(st) }
        }
        jobs += scope.launch {
            erg.strokeExtras.collect { x -> onErgStrokeExtra(x) }
        }
        jobs += scope.launch { erg.link.collect { mutex.withLock {
            // Link changes are ignored while not recording.
            if (!recording) return@withLock
            if (it == ErgLink.CONNECTED) retryProgram()
            liveMetrics.onConnectionChange(it, clock.nowMillis())
            }
        }
        }
        jobs += scope.launch {
            erg.heartRate.collect { bpm -> onHeartRate(bpm) }
        }
        jobs += scope.launch {
            erg.link.collect { tick() }
        }
    }

    private suspend fun onErgSample(raw: ErgSample) {
        mutex.withLock {
            if (!recording) return
            val s = ergCounters.apply(raw)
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
            val t = clock.nowMillis()
            // The first known kind sticks; until one is seen, knownKind() supplies the fallback.
            ergKind = if (ergKind == null && s.kind != ErgKind.UNKNOWN) s.kind else ergKind ?: knownKind()
            liveMetrics.onErgSample(t, s.distanceM, s.speedMps, s.strokeRate, s.powerW, s.dragFactor, ergKind ?: ErgKind.UNKNOWN)
            s.heartRate?.let { liveMetrics.onHeartRate(it, t) }
            s.strokeRate?.let { ergRate = it; ergRateMillis = t }
            s.dragFactor?.let { lastDragFactor = it }
            ergStrokeCount = s.strokeCount
            lastSnapshot = liveMetrics.snapshot(t, clock.nowNanos())
            watchPmEnd(raw, t)
            // Flags advance in order: pmWorked needs workStarted, and leftWorkout needs pmWorked.
            ergProgram?.let { program ->
                if (program.workStarted && raw.pmProgrammedWork) program.pmWorked = true
                if (program.pmWorked && raw.pmWaitingOrEnded) program.leftWorkout = true
            }
            if (erg?.link?.value == ErgLink.CONNECTED) retryProgram()
            active?.let { ap ->
                val events = ap.machine.tick(t, liveMetrics.cumulativeDistanceM, blockStartDistance())
                // Segments are refreshed before the events are handled.
                if (events.isNotEmpty()) { refreshSegments(t); handle(ap, events, t) }
            }
            publish(t)
        }
    }

    private suspend fun onErgStroke(st: ErgStroke) {
        mutex.withLock {
            if (!recording) return
            // The same stroke may be reported more than once.
            if (lastErgStrokeRaw != null && st.strokeCount == lastErgStrokeRaw) return
            lastErgStrokeRaw = st.strokeCount
            lastPeakForceLbs = st.peakForce
            val synth = StrokeEvent(clock.nowNanos(), Float.MAX_VALUE)
            onStroke(synth, st)?.let { id -> lastStrokeId = id
                val sc = st.strokeCount; strokeIds[sc] = id
                // LinkedHashMap keeps insertion order, so the first key is the oldest stroke; the
                // map never holds more than 256 entries.
                if (strokeIds.size > 256) strokeIds.remove(strokeIds.keys.first())
                // Power that arrived early is written once its row exists and then removed from
                // pending.
                pendingPower.remove(sc)?.let { p -> dao.updateStrokePower(id, p) } }
        }
    }

    private suspend fun onErgStrokeExtra(x: ErgStrokeExtra) {
        mutex.withLock {
            if (!recording) return
            // Power whose stroke row is not recorded yet is held in pendingPower.
            val sr = strokeIds[x.strokeCount]
            if (sr != null) dao.updateStrokePower(sr, x.powerW)
            else { pendingPower[x.strokeCount] = x.powerW
                // Drops the oldest pending power once more than 32 strokes wait, so power for rows
                // that never appear cannot pile up.
                if (pendingPower.size > 32) pendingPower.remove(pendingPower.keys.first()) }
        }
    }

}
