package se.selronex.takt.ui.session

import kotlin.math.roundToInt

/**
 * Robust y-axis ranges: clip the top/bottom of the data to the 5th/95th percentile by default so a single
 * spiky sample can't flatten the rest of the line. Nearest-rank (not interpolated) percentile.
 */
@Suppress("MagicNumber")
internal object ChartRange {
    fun clipped(values: List<Double>, lowQ: Double = 0.05, highQ: Double = 0.95): Pair<Double, Double>? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        val last = sorted.lastIndex.toDouble()
        // With 21 values the last index is 20, so the defaults pick sorted[1] and sorted[19]. A
        // single value yields (v, v). Quantiles outside 0..1 throw.
        val lo = sorted[(lowQ * last).roundToInt()]
        val hi = sorted[(highQ * last).roundToInt()]
        return lo to hi
    }
}
