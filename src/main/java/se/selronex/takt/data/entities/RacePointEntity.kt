package se.selronex.takt.data.entities

/**
 * Has no id field; as a data class, equality compares all four fields.
 */
data class RacePointEntity(
    val raceId: Long,
    val laneId: Long,
    val tMillis: Long,
    val distanceM: Double,
)
