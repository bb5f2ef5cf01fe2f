/*
 * One timed sample whose position, altitude, heart rate, rate and watts may be absent.
 */
package se.selronex.takt.core.export

data class ExportPoint(
    val timeMillis: Long,
    val lat: Double?,
    val lon: Double?,
    val altitudeM: Double?,
    val distanceM: Double,
    val heartRate: Int?,
    val rateSpm: Int?,
    val watts: Int? = null,
)
