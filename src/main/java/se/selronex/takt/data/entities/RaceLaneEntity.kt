/*
 * Defines the Room table of race lanes, where each row belongs to one race through raceId and
 * holds that lane's result figures.
 */
package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a race row also deletes its lanes, and the raceId index spares lookups and cascade
 * checks a full table scan.
 */
@Entity(
    tableName = "race_lanes",
    foreignKeys = [
        ForeignKey(
            entity = RaceEntity::class,
            parentColumns = ["id"],
            childColumns = ["raceId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("raceId")],
)
data class RaceLaneEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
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
