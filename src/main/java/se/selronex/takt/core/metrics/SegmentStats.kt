package se.selronex.takt.core.metrics

import se.selronex.takt.core.geo.Split

// Accumulates stats over a segment. It works off cumulative distance totals: it subtracts a start
// baseline and keeps the span + aggregates. Avg rate, split, avg/max HR and distance-per-stroke
// are derived from elapsed time, distance and strokes.
class SegmentStats(
    val startMillis: Long,
    // Cumulative distance at the segment's start.
    private val startDistanceM: Double = 0.0,
) {
    // Last event time in the span (== startMillis while empty).
    var endMillis: Long = startMillis
        private set
    var distanceM: Double = 0.0
        private set

    // Segment-local distance at [cumulativeDistanceM] (cumulative minus the start baseline).
    fun distanceAt(cumulativeDistanceM: Double): Double = cumulativeDistanceM - startDistanceM
    var strokes: Int = 0
        private set

    // Pause bookkeeping: paused time is excluded from elapsed, so avg rate/split ignore it.
    private var pausedAtMillis: Long? = null
    private var pausedTotalMillis = 0L
    val paused: Boolean get() = pausedAtMillis != null

    // HR integrated as sum/count, one sample per second, so avg HR isn't weighted by emit rate.
    private var heartRateSum = 0L
    private var heartRateCount = 0
    private var heartRateMax: Int? = null
    private var lastHeartRateSecond: Long? = null

    // Cumulative distance at the latest stroke, for the per-stroke deltas behind distance/stroke.
    private var lastStrokeCumulativeM: Double? = null
    private val recentStrokeDistances = ArrayDeque<Double>()

    /**
     * A repeated pause keeps the first pause start, so that stretch is not undercounted.
     */
    fun pause(nowMillis: Long) { if (pausedAtMillis == null) pausedAtMillis = nowMillis }

    fun resume(nowMillis: Long) {
        // A resume without a matching pause does nothing.
        val pausedAt = pausedAtMillis ?: return
        // The clamp keeps a backwards clock from shrinking the paused total.
        pausedTotalMillis += (nowMillis - pausedAt).coerceAtLeast(0L)
        pausedAtMillis = null
    }

    fun onStroke(timeMillis: Long, cumulativeDistanceM: Double) {
        endMillis = timeMillis
        distanceM = cumulativeDistanceM - startDistanceM
        strokes += 1
        val last = lastStrokeCumulativeM
        if (last != null) {
            // The first stroke only sets the baseline; deltas start from the second stroke.
            recentStrokeDistances.addLast(cumulativeDistanceM - last)
            // At most STROKES_FOR_DISTANCE_PER_STROKE deltas are kept.
            if (recentStrokeDistances.size > STROKES_FOR_DISTANCE_PER_STROKE) recentStrokeDistances.removeFirst()
        }
        lastStrokeCumulativeM = cumulativeDistanceM
    }

    fun onSecond(timeMillis: Long, cumulativeDistanceM: Double, heartRate: Int?) {
        endMillis = timeMillis
        distanceM = cumulativeDistanceM - startDistanceM
        // Integer division buckets samples by second, so 12,300 ms and 12,900 ms both fall in
        // second 12 and only the first HR reading counts.
        val second = timeMillis / MILLIS_PER_SECOND_LONG
        if (heartRate != null && second != lastHeartRateSecond) {
            lastHeartRateSecond = second
            heartRateSum += heartRate
            heartRateCount += 1
            heartRateMax = maxOf(heartRateMax ?: heartRate, heartRate)
        }
    }

    // Elapsed minus paused time, including a pause still in progress.
    fun elapsedMillis(nowMillis: Long): Long {
        val pausedNow = pausedAtMillis?.let { (nowMillis - it).coerceAtLeast(0L) } ?: 0L
        // A pause still open at nowMillis is subtracted up to nowMillis.
        return nowMillis - startMillis - pausedTotalMillis - pausedNow
    }

    fun avgRateSpm(): Double? {
        // Averages run to the last stroke or second event, not the wall clock, so they hold steady
        // between events.
        val elapsed = elapsedMillis(endMillis)
        if (elapsed < MIN_ELAPSED_MILLIS || strokes == 0) return null
        // For example, 30 strokes over 90,000 ms unpaused gives 30 / 1.5 = 20 spm.
        return strokes / (elapsed / MILLIS_PER_MINUTE)
    }

    fun avgSplitSec(paceDistanceM: Double = 500.0): Double? {
        val elapsed = elapsedMillis(endMillis)
        if (elapsed < MIN_ELAPSED_MILLIS || distanceM < MIN_DISTANCE_M) return null
        // The speed passed on is in metres per second, from segment distance over unpaused elapsed
        // seconds.
        return Split.secondsPer(distanceM / (elapsed / MILLIS_PER_SECOND), paceDistanceM)
    }

    fun avgHeartRate(): Int? = if (heartRateCount == 0) null else Math.round(heartRateSum.toDouble() / heartRateCount).toInt()

    fun maxHeartRate(): Int? = heartRateMax

    // Distance per stroke, averaged over the last few strokes so one surge doesn't swing it.
    // Null until two strokes have set a distance delta.
    fun distancePerStrokeM(): Double? =
        if (recentStrokeDistances.isEmpty()) null else recentStrokeDistances.sum() / recentStrokeDistances.size

    private companion object {
        const val MILLIS_PER_SECOND = 1_000.0
        const val MILLIS_PER_SECOND_LONG = 1_000L
        const val MILLIS_PER_MINUTE = 60_000.0

        // Skip avg rate/split until this much time (and, for split, distance) has passed — at the
        // start those divide by tiny numbers and read absurd.
        const val MIN_ELAPSED_MILLIS = 1_000L
        const val MIN_DISTANCE_M = 1.0

        // Distance/stroke averages the deltas of the last few strokes.
        const val STROKES_FOR_DISTANCE_PER_STROKE = 3
    }
}
