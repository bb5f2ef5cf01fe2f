package se.selronex.takt.data

import se.selronex.takt.data.entities.ForceCurveEntity

/**
 * Force curves are stored singly and read back by session id.
 */
interface ForceCurveDao {
    suspend fun insert(entity: ForceCurveEntity): Long

    suspend fun forSession(sessionId: Long): List<ForceCurveEntity>
}
