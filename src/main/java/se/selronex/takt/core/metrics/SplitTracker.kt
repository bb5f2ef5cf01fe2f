package se.selronex.takt.core.metrics

/**
 * Accumulates a session's splits from `(distanceM, movingMillis)` samples: whenever total distance
 * crosses the next multiple of [splitMeters] since the origin, a split closes at the time the boundary
 * was actually crossed (interpolated between the two samples that straddled it). The split's rate is
 * its stroke count over its own duration. A single update closes several splits at once if distance
 * jumps past several boundaries.
 */
class SplitTracker(val splitMeters: Double = 500.0) {

    private var originDistanceM = 0.0
    private var previousDistanceM = 0.0
    private var previousMovingMillis = 0L
    private var splitStartMillis = 0L
    private var splitStartStrokes = 0
    private var closedCount = 0
    /**
     * A separate flag is used because a first distance of 0 is a valid origin.
     */
    private var started = false

    /**
     * Feed the current cumulative [distanceM] (same origin for every call) and [movingMillis]
     * (moving time), plus the current cumulative [strokes]. The first call only sets the origin.
     * Returns any splits closed by this update — usually 0 or 1, occasionally more if [distanceM]
     * jumped across several boundaries at once.
     */
    fun update(distanceM: Double, movingMillis: Long, strokes: Int): List<ClosedSplit> {
        if (!started) {
            started = true
            originDistanceM = distanceM
            previousDistanceM = distanceM
            previousMovingMillis = movingMillis
            splitStartMillis = movingMillis
            splitStartStrokes = strokes
            return emptyList()
        }

        val closed = mutableListOf<ClosedSplit>()
        // Boundaries are derived from closedCount, so they stay at fixed multiples from the
        // origin. With origin 12 m they fall at 512 m, 1012 m, and so on.
        var nextBoundaryDistanceM = originDistanceM + (closedCount + 1) * splitMeters
        while (distanceM >= nextBoundaryDistanceM) {
            // Interpolate the moving time at exactly nextBoundaryDistanceM between the two samples
            // that straddle it.
            val span = distanceM - previousDistanceM
            val fraction = (nextBoundaryDistanceM - previousDistanceM) / span
            // Example: 480 m at 100000 ms and 520 m at 108000 ms cross 500 m at 104000 ms.
            val crossedElapsedMillis = previousMovingMillis + fraction * (movingMillis - previousMovingMillis)

            // All strokes since the last closed split go to the first split closed in this update;
            // any further splits from the same update carry 0.
            val splitStrokes = if (closed.isEmpty()) strokes - splitStartStrokes else 0
            // The rounded crossing time becomes the next split's start, so consecutive splits join
            // with no gap or overlap.
            val splitDurationMillis = Math.round(crossedElapsedMillis) - splitStartMillis
            closed.add(
                ClosedSplit(
                    index = closedCount,
                    startMovingMillis = splitStartMillis,
                    endMovingMillis = Math.round(crossedElapsedMillis),
                    strokes = splitStrokes,
                    avgRateSpm = rate(splitStrokes, splitDurationMillis),
                    splitMeters = splitMeters,
                ),
            )
            splitStartMillis = Math.round(crossedElapsedMillis)
            closedCount++
            nextBoundaryDistanceM += splitMeters
        }

        // Without a closed split, strokes keep counting toward the open one.
        if (closed.isNotEmpty()) splitStartStrokes = strokes
        previousDistanceM = distanceM
        previousMovingMillis = movingMillis
        return closed
    }

    /** Stroke rate (strokes/min) over a split's duration — `null` under 1 s (no meaningful rate yet). */
    private fun rate(strokes: Int, durationMillis: Long): Double? =
        if (durationMillis < MIN_DURATION_MILLIS) null else strokes / (durationMillis / MILLIS_PER_MINUTE)

    private companion object {
        const val MIN_DURATION_MILLIS = 1_000L
        // This is a Double, so 40 strokes over 120000 ms give 20.0 spm without integer truncation.
        const val MILLIS_PER_MINUTE = 60_000.0
    }
}
