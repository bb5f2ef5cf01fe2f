package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One sample of a session's track: a position fix, or on the erg a point without coordinates.
 * Deleting a session deletes its points; deleting a piece or block only clears the tag.
 */
@Entity(
    tableName = "track_points",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = PieceEntity::class,
            parentColumns = ["id"],
            childColumns = ["pieceId"],
            onDelete = ForeignKey.SET_NULL,
        ),
        ForeignKey(
            entity = BlockEntity::class,
            parentColumns = ["id"],
            childColumns = ["blockId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [Index("sessionId", "timeMillis"), Index("pieceId"), Index("blockId")],
)
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    /** Wall-clock time of the sample. */
    val timeMillis: Long,
    /** Null on the erg, where there is no position. */
    val lat: Double?,
    val lon: Double?,
    val altitudeM: Double?,
    val speedMps: Double?,
    /** Fix accuracy in metres; 0 for a point without a fix. */
    val accuracyM: Float,
    /** Cumulative session distance at this point, in metres. */
    val distanceM: Double,
    val heartRate: Int?,
    val rateSpm: Int?,
    /** The running piece and block, when the point was taken inside one. */
    val pieceId: Long?,
    val blockId: Long?,
)
