/*
 * Immutable split summary: elapsed time, average rate and a nullable work heart rate must be
 * passed, and every later field defaults to null.
 */
package se.selronex.takt.core.erg

data class ErgSplitExtra(
    val elapsedMillis: Long,
    val avgRate: Int,
    val workHeartRate: Int?,
    val restHeartRate: Int? = null,
    val avgPaceSec: Double? = null,
    val calories: Int? = null,
    val speedMps: Double? = null,
    val powerW: Int? = null,
    val avgDrag: Int? = null,
    val number: Int? = null,
)
