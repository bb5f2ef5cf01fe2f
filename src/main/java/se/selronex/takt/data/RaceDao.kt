package se.selronex.takt.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.data.entities.RaceLaneEntity
import se.selronex.takt.data.entities.RacePointEntity

/**
 * Abstract class rather than interface so the multi-query reads and writes below can have bodies.
 */
@Dao
abstract class RaceDao {
  @Query("SELECT * FROM races ORDER BY startMillis DESC")
  abstract fun races(): Flow<List<RaceEntity>>

  @Query("SELECT * FROM races WHERE id = :id")
  protected abstract suspend fun race(id: Long): RaceEntity?

  @Query("SELECT * FROM race_lanes WHERE raceId = :id ORDER BY position, id")
  protected abstract suspend fun lanes(id: Long): List<RaceLaneEntity>

  @Query("SELECT * FROM race_points WHERE raceId = :id ORDER BY laneId, tMillis")
  protected abstract suspend fun points(id: Long): List<RacePointEntity>

  /**
   * Null when no race has this id. Lanes come sorted by position, and points by laneId then tMillis.
   */
  @Transaction
  open suspend fun detail(id: Long): RaceDetail? {
    val race = race(id) ?: return null
    return RaceDetail(race, lanes(id), points(id))
  }

  @Insert
  abstract suspend fun insertRace(race: RaceEntity): Long

  @Insert
  abstract suspend fun insertLanes(lanes: List<RaceLaneEntity>): List<Long>

  @Insert
  abstract suspend fun insertPoints(points: List<RacePointEntity>)

  /**
   * Persists a race: the new race id goes into each lane and point; the inserted lane ids are
   * handed to [points] to build the point rows.
   */
  @Transaction
  open suspend fun save(
    race: RaceEntity,
    lanes: List<RaceLaneEntity>,
    points: (List<Long>) -> List<RacePointEntity>,
  ): Long {
    // The race goes in first so its generated id can be stamped onto every lane and point.
    val raceId = insertRace(race)
    // Room returns the new lane ids in the same order as the lanes list, so [points] can pair them
    // by position.
    val laneIds = insertLanes(lanes.map { it.copy(raceId = raceId) })
    // Any raceId the callback set is overwritten with the new race's id.
    insertPoints(points(laneIds).map { it.copy(raceId = raceId) })
    return raceId
  }

  /** Deletes the race with the given id. */
  @Query("DELETE FROM races WHERE id = :id")
  abstract suspend fun delete(id: Long)
}
