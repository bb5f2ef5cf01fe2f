package se.selronex.takt.core.geo

/** A raw position fix. */
data class Fix(
    val timeMillis: Long,
    val lat: Double,
    val lon: Double,
    val altitudeM: Double?,
    val speedMps: Double?,
    val accuracyM: Float,
)
