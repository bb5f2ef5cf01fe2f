package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A piece within a session.
 */
@Entity(
    tableName = "pieces",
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
data class PieceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** The session this piece belongs to. */
    val sessionId: Long,
    /** Position within the session (0-based). */
    val index: Int,
    /** The [se.selronex.takt.core.piece.PieceSpec] serialized as JSON, so its kind/target can be rebuilt. */
    val spec: String,
    /** Wall-clock time the piece started. */
    val startMillis: Long,
    /** Wall-clock time the piece ended, when known. */
    val endMillis: Long?,
    /** Distance covered in this piece, in metres. */
    val distanceM: Double,
    /** Moving time in this piece, in milliseconds. */
    val movingMillis: Long,
    /** Stroke count for this piece. */
    val strokes: Int,
    /** Average stroke rate (strokes/minute) for this piece, when known. */
    val avgRateSpm: Double?,
    /** Average split (seconds/500m) for this piece, when known. */
    val avgSplitSec: Double?,
    /** True when this piece was abandoned before finishing. */
    val abandoned: Boolean,
)
