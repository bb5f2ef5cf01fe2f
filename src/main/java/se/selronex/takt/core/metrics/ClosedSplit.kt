package se.selronex.takt.core.metrics

/**
 * A split that just closed — the payload for the lap bleep. Time span is in moving time.
 */
data class ClosedSplit(
    /** 0-based index of the split that just closed: split 0 is the first, 1 the second, … */
    val index: Int,
    /** Moving time at the start of this split, ms. */
    val startMovingMillis: Long,
    /** Moving time at the end of this split, ms. */
    val endMovingMillis: Long,
    /** Strokes landed inside this split. */
    val strokes: Int,
    /**
     * Mean stroke rate across this split, in strokes/min. `null` when the window wasn't
     * representable.
     */
    val avgRateSpm: Double?,
    /** The split distance this split was closed at, metres. */
    val splitMeters: Double = 500.0,
) {
    /**
     * Moving-time span, so pauses are excluded. For example, a start of 120_000 and an end of
     * 225_000 give 105_000 ms. Split index 3 at 500 m gives 2000 cumulative metres.
     */
    val durationMillis: Long get() = endMovingMillis - startMovingMillis
    /** Cumulative workout distance at the end of this split — `(index+1) × splitMeters`. */
    val cumulativeMeters: Int get() = Math.round((index + 1) * splitMeters).toInt()
}
