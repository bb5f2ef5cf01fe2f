/*
 * Room access for force-curve rows: inserts a single row and reads every row of one session in a
 * fixed order.
 */
package se.selronex.takt.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.selronex.takt.data.entities.ForceCurveEntity

@Dao
interface ForceCurveDao {
    @Insert
    suspend fun insert(entity: ForceCurveEntity): Long

    /**
     * Sorting by id after strokeId keeps rows of the same stroke in a stable order between calls.
     */
    @Query("SELECT * FROM force_curves WHERE sessionId = :sessionId ORDER BY strokeId, id")
    suspend fun forSession(sessionId: Long): List<ForceCurveEntity>
}
