package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One recorded stroke. Deleting a session also deletes its strokes. The erg columns at the end
 * were added later and read null for older rows.
 */
@Entity(
    tableName = "strokes",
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
data class StrokeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    /** Wall-clock time of the stroke. */
    val timeMillis: Long,
    val rateSpm: Int?,
    /** Distance per stroke in metres, when known. */
    val driveDistanceM: Double?,
    /** Cumulative session distance at this stroke, in metres. */
    val cumulativeDistanceM: Double,
    /** The running piece and block, when the stroke fell inside one. */
    val pieceId: Long?,
    val blockId: Long?,
    /** Power in watts, set once the erg reports it. */
    val powerW: Int? = null,
    val driveLengthM: Float? = null,
    val driveMillis: Int? = null,
)
