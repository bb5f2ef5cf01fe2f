package se.selronex.takt.core.metrics

import kotlin.math.roundToInt

/**
 * Manual stroke rate from taps: the rate comes from the mean interval across the last three taps.
 *
 * A rate above [maxSpm] yields null (likely an accidental double tap); a long pause forgets the
 * previous taps, so coming back to the screen never returns a stale rate.
 */
class TapRate(private val maxSpm: Int = MAX_SPM) {

    // Timestamps of the last (up to) three taps; rate comes from first → last.
    private val taps = ArrayDeque<Long>()

    /** Record a tap at [nowNanos] (monotonic); the new rate, or null until three taps exist. */
    fun tap(nowNanos: Long): Int? {
        val last = taps.lastOrNull()
        // The clear happens before the add, so the current tap starts the new sequence.
        if (last != null && nowNanos - last > IDLE_RESET_NANOS) taps.clear()
        taps.addLast(nowNanos)
        if (taps.size > 3) taps.removeFirst()
        if (taps.size < 3) return null
        // Mean of the two intervals between the three taps.
        val periodNanos = (taps.last() - taps.first()) / 2.0
        // Three identical timestamps would otherwise divide by zero.
        if (periodNanos <= 0) return null
        val spm = (60_000_000_000.0 / periodNanos).roundToInt()
        // A rejected tap stays queued and counts toward the next rate.
        return spm.takeIf { it <= maxSpm }
    }

    fun reset() = taps.clear()

    companion object {
        private const val IDLE_RESET_NANOS = 5_000_000_000L  // pause long enough, and the taps start over
        const val MAX_SPM = 80                               // above this, assume a double tap, not a sprint
    }
}
