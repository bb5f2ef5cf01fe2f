/*
 * Defines the Room row for the sessions table: one session's times, state, totals and averages,
 * plus optional equipment and upload fields.
 */
package se.selronex.takt.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgKind

/**
 * An id of 0 lets Room generate the key; three columns also get SQL defaults (0, 'WATER', 0
 * meaning false) for inserts that omit them.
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
    @ColumnInfo(defaultValue = "0") val elapsedMillis: Long = 0,
    val boat: String? = null,
    @ColumnInfo(defaultValue = "'WATER'") val source: SessionSource = SessionSource.WATER,
    val ergSerial: String? = null,
    val dragFactor: Int? = null,
    val ergKind: ErgKind? = null,
    @ColumnInfo(defaultValue = "0") val stravaUploaded: Boolean = false,
)
