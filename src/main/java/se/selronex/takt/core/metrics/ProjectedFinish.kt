package se.selronex.takt.core.metrics

// Extrapolate when a piece finishes from the current average speed: the athlete holds their
// pace for the rest, so finish = elapsed + remaining / (covered / elapsed). Null until there's
// enough elapsed time and distance to base an average on.
object ProjectedFinish {
    // Ignore the very start, where elapsed or covered is still noise.
    private const val MIN_ELAPSED_MILLIS = 1_000L
    private const val MIN_COVERED_M = 1.0

    fun millis(elapsedMillis: Long, coveredM: Double, remainingM: Double): Long? {
        if (elapsedMillis < MIN_ELAPSED_MILLIS || coveredM < MIN_COVERED_M) return null
        val elapsed = elapsedMillis.toDouble()
        // Speed here is metres per millisecond. For example, 250 m covered in 60,000 ms with 250 m
        // left gives 60,000 + 250 / (250 / 60,000) = 120,000 ms.
        return Math.round(elapsed + remainingM / (coveredM / elapsed))
    }
}
