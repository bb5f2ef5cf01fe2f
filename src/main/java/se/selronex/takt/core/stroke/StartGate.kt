package se.selronex.takt.core.stroke

class StartGate(
    private val reference: Int = DetectorConstants.START_REFERENCE_STROKES,
    private val minimum: Int = DetectorConstants.START_REFERENCE_MIN,
    private val floor: Float = DetectorConstants.AMPLITUDE_FLOOR_MPS2,
) {
    // Most recent stroke amplitudes, at most [reference] of them.
    private val recent = ArrayDeque<Float>()

    fun onStroke(amplitude: Float) {
        recent.addLast(amplitude)
        // Drops the oldest amplitude, so the median follows the last [reference] strokes.
        if (recent.size > reference) recent.removeFirst()
    }

    fun reset() {
        recent.clear()
    }

    fun accepts(amplitude: Float): Boolean {
        // A fraction of the recent median once enough strokes are known, otherwise a multiple of the floor.
        val threshold =
            if (recent.size >= minimum) {
                DetectorConstants.START_REFERENCE_FACTOR * median()
            } else {
                DetectorConstants.START_FLOOR_FACTOR * floor
            }
        // With defaults, fewer than 3 strokes need at least 1.2 m/s²; after that, 0.8 × median.
        // This check does not record the amplitude; onStroke does.
        return amplitude >= threshold
    }

    private fun median(): Float {
        // Sorts a copy, so recent stays in arrival order for removeFirst.
        val sorted = recent.sorted()
        return if (sorted.size % 2 == 1) {
            sorted[sorted.size / 2]
        } else {
            val pair = sorted.size / 2
            (sorted[pair - 1] + sorted[pair]) / 2f
        }
    }
}
