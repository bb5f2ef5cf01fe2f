package se.selronex.takt.core.stroke

import kotlin.math.max
import kotlin.math.min

/** Centred moving average */
object Smoothing {
    /** [window] must be odd; the edges average over the samples that exist */
    fun movingAverage(
        values: FloatArray,
        window: Int = 5,
    ): FloatArray {
        require(window >= 1 && window % 2 == 1)
        val radius = window / 2
        val last = values.size - 1
        return FloatArray(values.size) { i ->
            val lo = max(0, i - radius)
            val hi = min(last, i + radius)
            var sum = 0f
            for (j in lo..hi) sum += values[j]
            // Edges shrink the divisor. With window 5, i=0 averages values[0..2] over 3. Empty
            // input returns an empty array.
            sum / (hi - lo + 1)
        }
    }
}
