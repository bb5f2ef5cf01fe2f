/*
 * Immutable erg status record; avgPowerW may be null, and every split field defaults to null when
 * omitted.
 */
package se.selronex.takt.core.erg

data class ErgStatus2(
    val elapsedMillis: Long,
    val intervalCount: Int,
    val avgPowerW: Int?,
    val calories: Int,
    val splitAvgPaceSec: Double? = null,
    val splitAvgPowerW: Int? = null,
    val splitCalories: Int? = null,
    val lastSplitMillis: Long? = null,
    val lastSplitDistanceM: Int? = null,
)
