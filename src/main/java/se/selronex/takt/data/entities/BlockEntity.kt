package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One block of a piece: a work rep or the rest that follows it, with its own results.
 */
@Entity(
    tableName = "blocks",
    foreignKeys = [
        ForeignKey(
            entity = PieceEntity::class,
            parentColumns = ["id"],
            childColumns = ["pieceId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("pieceId")],
)
data class BlockEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** The piece this block belongs to ([PieceEntity.id]). */
    val pieceId: Long,
    /** The block's position (0-based). */
    val index: Int,
    /** True for a work block, false for a rest block. */
    val work: Boolean,
    val startMillis: Long,
    /** The block's end, when known. */
    val endMillis: Long?,
    /** Distance covered in this block, in metres. */
    val distanceM: Double,
    /** Moving time in milliseconds. */
    val movingMillis: Long,
    val strokes: Int,
    val avgRateSpm: Double?,
    val avgSplitSec: Double?,
)
