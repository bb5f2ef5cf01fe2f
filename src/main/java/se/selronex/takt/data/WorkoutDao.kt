/*
 * Room access to saved workouts, listed most recently used first, with touch stamping a workout
 * when it is used.
 */
package se.selronex.takt.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import se.selronex.takt.data.entities.WorkoutEntity

@Dao
interface WorkoutDao {
  /**
   * IS NULL gives 0 for used workouts and 1 for never used ones, so those sort last; used ones
   * come newest first.
   */
  @Query("SELECT * FROM workouts ORDER BY lastUsedMillis IS NULL, lastUsedMillis DESC")
  fun observeAll(): Flow<List<WorkoutEntity>>

  @Query("SELECT * FROM workouts WHERE id = :id")
  suspend fun get(id: Long): WorkoutEntity?

  @Insert
  suspend fun insert(workout: WorkoutEntity): Long

  @Update
  suspend fun update(workout: WorkoutEntity)

  @Delete
  suspend fun delete(workout: WorkoutEntity)

  @Query("UPDATE workouts SET lastUsedMillis = :nowMillis WHERE id = :id")
  suspend fun touch(id: Long, nowMillis: Long)
}
