/*
 * Immutable per-stroke power and calorie-rate record; both projected fields default to null when
 * not supplied.
 */
package se.selronex.takt.core.erg

data class ErgStrokeExtra(
    val elapsedMillis: Long,
    val powerW: Int,
    val calorieRate: Int,
    val strokeCount: Int,
    val projectedWorkTimeMillis: Long? = null,
    val projectedWorkDistanceM: Int? = null,
)
