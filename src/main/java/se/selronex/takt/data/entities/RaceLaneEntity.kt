package se.selronex.takt.data.entities

/**
 * kind, finishMillis, avgPaceSec and avgRate are nullable; the other fields always hold values.
 */
data class RaceLaneEntity(
    val id: Long = 0,
    val raceId: Long,
    val address: String,
    val name: String,
    val kind: String?,
    val finishMillis: Long?,
    val distanceM: Double,
    val avgPaceSec: Double?,
    val avgRate: Int?,
    val strokes: Int,
    val position: Int,
    val falseStart: Boolean,
)
