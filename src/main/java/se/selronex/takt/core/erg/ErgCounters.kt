/*
 * Each sample is shifted by stored offsets. The first sample sets those offsets, and any drop in
 * raw elapsed time or raw distance counts as a reset. On a reset the offsets are recomputed so the
 * output carries on from the last rebased value. Samples must be applied in arrival order.
 */
package se.selronex.takt.core.erg

/**
 * Rebases elapsed time, distance and stroke count so they start at zero and keep counting on
 * across counter resets.
 */
class ErgCounters {
    var strokeOffset = 0
        private set
    var resetCount = 0
        private set
    private var started = false
    private var elapsedOffset = 0L
    private var distanceOffset = 0.0
    private var lastElapsed = 0L
    private var lastDistance = 0.0
    private var lastStrokes = 0
    private var lastRawElapsed = 0L
    private var lastRawDistance = 0.0
    private var lastRawStrokes: Int? = null

    fun apply(sample: ErgSample): ErgSample {
        if (!started) {
            started = true
            elapsedOffset = sample.elapsedMillis
            distanceOffset = sample.distanceM
        } else if (sample.elapsedMillis < lastRawElapsed || sample.distanceM < lastRawDistance) {
            resetCount++
            elapsedOffset = sample.elapsedMillis - lastElapsed
            distanceOffset = sample.distanceM - lastDistance
        }
        lastRawElapsed = sample.elapsedMillis
        lastRawDistance = sample.distanceM
        lastElapsed = sample.elapsedMillis - elapsedOffset
        lastDistance = sample.distanceM - distanceOffset

        val strokes = relativeStrokes(sample.strokeCount)
        return sample.copy(
            elapsedMillis = lastElapsed,
            distanceM = lastDistance,
            strokeCount = strokes,
        )
    }

    private fun relativeStrokes(raw: Int?): Int? {
        // A missing count repeats the last rebased count, or stays null if no raw count has been
        // seen yet.
        if (raw == null) return lastRawStrokes?.let { lastStrokes }
        val previous = lastRawStrokes
        if (previous == null) {
            strokeOffset = raw
        } else if (raw < previous) {
            // Strokes rebase on their own drop, independently of the time and distance reset
            // check, and don't bump resetCount.
            strokeOffset = raw - lastStrokes
        }
        lastRawStrokes = raw
        lastStrokes = raw - strokeOffset
        return lastStrokes
    }
}
