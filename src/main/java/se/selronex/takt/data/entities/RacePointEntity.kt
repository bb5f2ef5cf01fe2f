/*
 * Defines the Room table of timed distance samples, keyed by race, laneId and time.
 */
package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * The composite key allows one row per race, laneId and tMillis; only raceId cascades on delete.
 */
@Entity(
    tableName = "race_points",
    primaryKeys = ["raceId", "laneId", "tMillis"],
    foreignKeys = [
        ForeignKey(
            entity = RaceEntity::class,
            parentColumns = ["id"],
            childColumns = ["raceId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class RacePointEntity(
    val raceId: Long,
    val laneId: Long,
    val tMillis: Long,
    val distanceM: Double,
)
