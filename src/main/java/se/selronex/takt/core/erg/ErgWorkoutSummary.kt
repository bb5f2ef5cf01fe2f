/*
 * Immutable workout summary record; avgHeartRate and dragFactor default to null when omitted.
 */
package se.selronex.takt.core.erg

data class ErgWorkoutSummary(
    val elapsedMillis: Long,
    val distanceM: Double,
    val avgRate: Int,
    val avgHeartRate: Int? = null,
    val dragFactor: Int? = null,
)
