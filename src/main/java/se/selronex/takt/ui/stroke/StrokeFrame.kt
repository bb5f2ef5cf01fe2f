package se.selronex.takt.ui.stroke

import kotlin.math.max
import kotlin.math.min
import se.selronex.takt.core.stroke.PhaseTrace
import se.selronex.takt.core.stroke.RawTrace
import se.selronex.takt.core.stroke.Smoothing
import se.selronex.takt.core.stroke.StrokeProfiles

/** One redraw's worth of smoothed stroke data. */
class StrokeFrame(
    val typical: FloatArray?,
    val current: PhaseTrace?,
    val raw: RawTrace,
    val lastTen: List<FloatArray>,
) {
    companion object {
        private const val MARGIN = 0.2f

        fun from(profiles: StrokeProfiles): StrokeFrame = StrokeFrame(
            typical = profiles.typical(),
            current = profiles.current()?.let { PhaseTrace(it.phase, Smoothing.movingAverage(it.value)) },
            // Only the values are smoothed; the time axis and catch times are kept as they are.
            raw = profiles.raw().let {
                RawTrace(
                    it.timeNanos, Smoothing.movingAverage(it.value), it.catchNanos)
            },
            lastTen = profiles.lastTen().map { Smoothing.movingAverage(it) },
        )

        /**
         * A stable y-range for a trace: always contains zero, so the baseline sits in a fixed
         * place, with a little headroom above and below.
         */
        fun yRange(typical: FloatArray): ClosedFloatingPointRange<Float> {
            // min() and max() throw on an empty array, so typical must hold at least one value.
            // From here, lo ≤ 0 ≤ hi.
            val lo = min(typical.min(), 0f)
            val hi = max(typical.max(), 0f)
            // Headroom is 20% of the span on each side. A typical spanning -1..4 gives pad 1 and
            // range -2..5, and an all-zero trace gives 0..0.
            val pad = (hi - lo) * MARGIN
            return (lo - pad)..(hi + pad)
        }

    }
}
