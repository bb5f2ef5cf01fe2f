package se.selronex.takt.ui.session

/**
 * Splits a sample series into contiguous runs of non-null values, so the renderer breaks the line at
 * dropouts instead of drawing a misleading flat segment through missing data.
 */
internal object ChartSegments {
    fun split(samples: List<Double?>): List<IntRange> {
        val runs = mutableListOf<IntRange>()
        var start = -1
        samples.forEachIndexed { i, v ->
            when {
                v == null && start >= 0 -> {
                    // Runs are end-exclusive. For [1, null, 2, 3] this yields 0..0 and then 2..3.
                    runs += start until i
                    start = -1
                }
                v != null && start < 0 -> start = i
            }
        }
        // Closes a run still open at the end. Empty or all-null input gives no runs.
        if (start >= 0) runs += start until samples.size
        return runs
    }
}
