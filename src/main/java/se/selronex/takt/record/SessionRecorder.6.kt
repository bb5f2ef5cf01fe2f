package se.selronex.takt.record

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.core.geo.Fix
import se.selronex.takt.core.geo.FixFilter
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.stroke.AccelSample
import se.selronex.takt.core.stroke.StrokeDetector

class SessionRecorder(
    private val clock: Clock
) {
    /** Per-session metric calculator. */
    lateinit var liveMetrics: LiveMetrics
    private val mutex = Mutex()
    private val fixFilter = FixFilter()
    private val detector = StrokeDetector(SampleRing("stroke"))
    private val countdown = CountdownDriver()

    /** Last fix accepted by [fixFilter]; updated from [onFix]. */
    private var lastFix: Fix? = null
    private var lastFixMillis: Long? = null

    var recording = false

    private var active: ActivePiece? = null

    /** Advances the workout rest step and the active piece, then returns the delay until the next
     *  tick, aligned to the earliest pending deadline in whole seconds; null when nothing's pending. */
    suspend fun deadlineStep(): Long? {
        mutex.withLock {
            if (!recording) return null
            val now = clock.nowMillis()
            var changed = stepWorkoutRest(now, true)
            val piece = active
            if (piece != null) {
                val events = piece.machine.tick(now, liveMetrics.cumulativeDistanceM, blockStartDistance())
                if (events.isNotEmpty()) {
                    refreshSegments(now)
                    handle(piece, events, now, true)
                    changed = true
                }
            }
            // At most one publish per tick.
            if (changed) publish(now)
            val deadline = nextDeadline()
            if (deadline != null) {
                // Delay to the next whole-second boundary before the deadline, in 1..1000 ms: 2500
                // ms away gives 2499 % 1000 + 1 = 500. A passed deadline gives a negative
                // remainder, which maxOf raises to 1.
                return maxOf(1L, (deadline - now - 1L) % 1000L + 1L)
            }
            countdown.clear()
            return null
        }
    }

    suspend fun onFix(fix: Fix) {
        mutex.withLock {
            if (!recording) return@withLock
            val now = clock.nowMillis()
            val stamped = fix.copy(receivedAtMillis = now)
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
}
