/*
 * Immutable status snapshot with elapsed time, speed, stroke rate and a nullable heart rate
 * required; pace, rest and machine type fields default to null.
 */
package se.selronex.takt.core.erg

data class ErgStatus1(
    val elapsedMillis: Long,
    val speedMps: Double,
    val strokeRate: Int,
    val heartRate: Int?,
    val paceSec: Double? = null,
    val avgPaceSec: Double? = null,
    val restDistanceM: Int? = null,
    val restTimeMillis: Long? = null,
    val machineType: Int? = null,
)
