package se.selronex.takt.core.metrics

/**
 * Derives stroke rate (strokes per minute) from stroke event timestamps.
 *
 * It averages the last [window] intervals between strokes. It reports no rate until two strokes
 * have been seen (one interval), and again once no stroke has arrived within [staleNanos] (the
 * athlete stopped) — so the display does not keep showing a frozen last value.
 */
class StrokeRate(window: Int = 1, val staleNanos: Long = 5_000_000_000L) {

    /**
     * A window below 1 still keeps the latest interval.
     */
    private val capacity = window.coerceAtLeast(1)
    private val intervals = ArrayDeque<Long>()
    private var lastNanos = 0L

    /** Strokes recorded so far. */
    var count = 0
        private set

    /** Record a stroke observed at [timeNanos] (a monotonic clock, e.g. `System.nanoTime()`). */
    fun onStroke(timeNanos: Long) {
        // The first stroke has no predecessor and only sets lastNanos.
        if (count > 0) {
            intervals.addLast(timeNanos - lastNanos)
            if (intervals.size > capacity) intervals.removeFirst()
        }
        lastNanos = timeNanos
        count += 1
    }

    /** Current rate at [nowNanos], or null until measurable or once stale. */
    fun spm(nowNanos: Long): Int? {
        if (intervals.isEmpty() || nowNanos - lastNanos > staleNanos) return null
        val mean = intervals.sum().toDouble() / intervals.size
        // Repeated or backward timestamps give a zero or negative mean, and no rate is reported
        // for them.
        if (mean <= 0.0) return null
        // A mean interval of 2 s gives 30 spm.
        return Math.round(60.0 * NANOS_PER_SECOND / mean).toInt()
    }

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
