/*
 * Places a measured split or rate relative to a Target, and returns null when either number is
 * missing.
 */
package se.selronex.takt.core.piece

import kotlin.math.abs

object TargetBand {
    const val SPLIT_TOLERANCE_SEC = 3.0
    const val RATE_TOLERANCE_SPM = 2

    enum class Position { BELOW, INSIDE, ABOVE }

    fun split(valueSec: Double?, target: Target?): Position? =
        position(valueSec, target?.splitSec, SPLIT_TOLERANCE_SEC)

    fun rate(valueSpm: Int?, target: Target?): Position? =
        position(valueSpm?.toDouble(), target?.rateSpm?.toDouble(), RATE_TOLERANCE_SPM.toDouble())

    private fun position(value: Double?, target: Double?, tolerance: Double): Position? = when {
        value == null || target == null -> null
        // The band is inclusive: against a target of 120.0, a split of 123.0 is INSIDE and 123.1
        // is ABOVE.
        abs(value - target) <= tolerance -> Position.INSIDE
        value > target -> Position.ABOVE
        else -> Position.BELOW
    }
}
