/*
 * Immutable per-stroke record of timing, distance and force values; workPerStroke is the only
 * field that may be null.
 */
package se.selronex.takt.core.erg

data class ErgStroke(
    val elapsedMillis: Long,
    val distanceM: Double,
    val driveLengthM: Double,
    val driveMillis: Long,
    val recoveryMillis: Long,
    val strokeDistanceM: Double,
    val peakForce: Double,
    val avgForce: Double,
    val workPerStroke: Int?,
    val strokeCount: Int,
)
