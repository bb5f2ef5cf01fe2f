package se.selronex.takt.ui.session

/**
 * Maps chart data coordinates to canvas pixels, guarding against degenerate (zero-width) ranges.
 */
internal class ChartScaling(
    private val width: Float,
    private val height: Float,
    private val padding: Float,
    private val tMin: Long,
    private val tMax: Long,
    private val splitMin: Double,
    private val splitMax: Double,
    private val rateMin: Int,
    private val rateMax: Int,
) {
    fun x(t: Long): Float {
        // Coercing to 1 avoids dividing by zero when tMin equals tMax; every point then lands at
        // the left padding.
        val span = (tMax - tMin).coerceAtLeast(1L).toFloat()
        val frac = (t - tMin).toFloat() / span
        return padding + frac * (width - 2 * padding)
    }

    // Faster split = smaller value; the minimum maps to the top of the canvas, so up is faster.
    fun ySplit(split: Double): Float {
        // MIN_SPAN keeps equal bounds from dividing by zero. The clamp keeps out-of-range splits
        // inside the padded area.
        val span = (splitMax - splitMin).coerceAtLeast(MIN_SPAN)
        val frac = ((split - splitMin) / span).toFloat()
        return (frac * (height - 2 * padding) + padding).coerceIn(padding, height - padding)
    }

    fun yRate(rate: Int): Float {
        val span = (rateMax - rateMin).coerceAtLeast(1).toFloat()
        // rateMax maps to the top. Rates outside the range are not clamped and can draw into the
        // padding.
        val frac = (rateMax - rate).toFloat() / span
        return padding + frac * (height - 2 * padding)
    }

    private companion object {
        const val MIN_SPAN = 1e-6
    }
}
