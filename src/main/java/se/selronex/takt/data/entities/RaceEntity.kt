/*
 * Defines the Room table of races: one row per race holding its start time, goal and countdown.
 */
package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "races")
data class RaceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startMillis: Long,
    val goalType: String,
    val goalValue: Long,
    val countdownSeconds: Int,
    val endMillis: Long?,
)
