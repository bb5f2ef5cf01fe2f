package se.selronex.takt.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved workout; [steps] is the JSON text [se.selronex.takt.data.WorkoutJson] writes. An id of
 * 0 makes Room assign a fresh key on insert.
 */
@Entity(tableName = "workouts")
data class WorkoutEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val steps: String,
    val createdMillis: Long,
    /** When the workout was last started; the library lists the most recent first. */
    val lastUsedMillis: Long,
)
