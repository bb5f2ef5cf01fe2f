package se.selronex.takt.core.metrics

import kotlin.math.max
import kotlin.math.min
import se.selronex.takt.core.geo.Split

/** Builds the post-session [Series] the views plot, averaging down to at most `maxPoints` buckets when
 *  there are more samples than that. */
object SessionSeries {

    /** Rate graph: each raw rate replaced by the median over a centered window of [medianOf] strokes,
     *  so a single slip stays invisible, then resampled. */
    fun rate(strokes: List<StrokeSample>, medianOf: Int = 5, maxPoints: Int = 300): Series? {
        val raw = strokes.mapNotNull { s -> s.rateSpm?.let { s.timeMillis to it } }
        if (raw.size < 2) return null
        // Window runs from i - half to i + half, clipped at both ends, so the first and last
        // strokes use shorter windows. With medianOf 5 that is up to 2 strokes either side.
        val half = medianOf / 2
        val smoothed = raw.indices.map { i ->
            val win = raw.subList(max(0, i - half), min(raw.size, i + half + 1))
                .map { it.second }
                .sorted()
            // A clipped window can hold an even count, so the median is then the mean of the two
            // middle values.
            val n = win.size
            (if (n % 2 == 1) win[n / 2].toFloat() else (win[n / 2 - 1] + win[n / 2]) / 2f)
        }
        return resample(raw.map { it.first }, smoothed, maxPoints)
    }

    /** Power graph across the session's strokes (strokes without a reading are left out), resampled
     *  but not smoothed. */
    fun power(strokes: List<StrokeSample>, maxPoints: Int = 300): Series? {
        val points = strokes.mapNotNull { s -> s.powerW?.let { s.timeMillis to it.toFloat() } }
        return resample(points.map { it.first }, points.map { it.second }, maxPoints)
    }

    /** Heart-rate graph across the session's samples, resampled but not smoothed. */
    fun heartRate(points: List<TrackSample>, maxPoints: Int = 300): Series? {
        val hr = points.mapNotNull { p -> p.heartRate?.let { p.timeMillis to it.toFloat() } }
        return resample(hr.map { it.first }, hr.map { it.second }, maxPoints)
    }

    /** Split (pace) graph: pace (seconds per [paceDistanceM] meters) per recorded point, derived from
     *  the speed samples; points at 0.5 m/s or slower (no meaningful pace) are left out, then resampled. */
    fun split(points: List<TrackSample>, paceDistanceM: Double = 500.0, maxPoints: Int = 300): Series? {
        val pace = points.mapNotNull { p ->
            val mps = p.speedMps?.takeIf { it > Split.MIN_SPEED_MPS } ?: return@mapNotNull null
            p.timeMillis to (paceDistanceM / mps).toFloat()
        }
        return resample(pace.map { it.first }, pace.map { it.second }, maxPoints)
    }

    private fun resample(rawTimes: List<Long>, rawValues: List<Float>, maxPoints: Int): Series? {
        if (rawTimes.size < 2) return null
        // At or under maxPoints the samples are returned as they are, without averaging.
        if (rawTimes.size <= maxPoints) {
            return Series(rawTimes.toLongArray(), rawValues.toFloatArray())
        }
        val t0 = rawTimes.first()
        // The span is taken from the first and last times, so it assumes times in order. The floor
        // of 1 ms avoids dividing by zero when every time is equal.
        val span = (rawTimes.last() - t0).coerceAtLeast(1L)
        val sums = DoubleArray(maxPoints)
        val counts = IntArray(maxPoints)
        rawTimes.forEachIndexed { i, t ->
            val b = (((t - t0) * maxPoints) / span).toInt().coerceIn(0, maxPoints - 1)
            sums[b] += rawValues[i]
            counts[b]++
        }
        val times = ArrayList<Long>()
        val values = ArrayList<Float>()
        for (b in 0 until maxPoints) {
            // Empty buckets are dropped, so the result can have fewer than maxPoints points and
            // uneven spacing.
            if (counts[b] == 0) continue
            // Bucket midpoint in time, mean value across its raw samples.
            times.add(t0 + span * (2 * b + 1) / (2L * maxPoints))
            values.add((sums[b] / counts[b]).toFloat())
        }
        // If every sample fell into one bucket, there is nothing to draw a line through.
        if (times.size < 2) return null
        return Series(times.toLongArray(), values.toFloatArray())
    }
}
