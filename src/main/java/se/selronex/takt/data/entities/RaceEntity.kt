package se.selronex.takt.data.entities

/**
 * id defaults to 0; endMillis is nullable, so readers must handle its absence.
 */
data class RaceEntity(
    val id: Long = 0,
    val startMillis: Long,
    val goalType: String,
    val goalValue: Long,
    val countdownSeconds: Int,
    val endMillis: Long?,
)
