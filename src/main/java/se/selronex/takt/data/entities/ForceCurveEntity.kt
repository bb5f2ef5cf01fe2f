package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One stroke's force-curve samples, in the unit they were read in.
 */
@Entity(
    tableName = "force_curves",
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
class ForceCurveEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    /** The stroke these samples describe. */
    val strokeId: Long,
    /** One byte per sample, in [unit]. */
    val samples: ByteArray,
    /** The unit the samples are in, such as [FORCE_UNIT_LBS]. */
    val unit: String,
)

/** Unit tag for force samples stored in pounds. */
const val FORCE_UNIT_LBS: String = "LBS"
