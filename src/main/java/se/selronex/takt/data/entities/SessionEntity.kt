package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgKind

/**
 * An id of 0 makes Room assign a fresh key on insert. Later columns carry defaults, so rows can be
 * built without them.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startMillis: Long,
    val endMillis: Long?,
    val state: String,
    val distanceM: Double,
    val movingMillis: Long,
    val strokes: Int,
    val avgRateSpm: Double?,
    val avgSplitSec: Double?,
    val avgHeartRate: Int?,
    val maxHeartRate: Int?,
    val notes: String?,
    val elapsedMillis: Long = 0,
    val boat: String? = null,
    val source: SessionSource = SessionSource.WATER,
    val ergSerial: String? = null,
    val dragFactor: Int? = null,
    val ergKind: ErgKind? = null,
    val stravaUploaded: Boolean = false,
)
