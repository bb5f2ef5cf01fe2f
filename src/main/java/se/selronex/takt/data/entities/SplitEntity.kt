/*
 * Stores each split of a session as its own row in the splits table, tied to its session by
 * sessionId.
 */
package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a session cascades to its splits; the sessionId index serves lookups by session.
 */
@Entity(
    tableName = "splits",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("sessionId")],
)
data class SplitEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val index: Int,
    val startMovingMillis: Long,
    val endMovingMillis: Long,
    val strokes: Int,
    val avgRateSpm: Double?,
)
