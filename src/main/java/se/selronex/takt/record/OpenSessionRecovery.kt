package se.selronex.takt.record

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.geo.Split
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.TaktDatabase
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.diag.Diag

/**
 * Finalizes sessions that are still marked as recording: near-empty ones are
 * deleted, the rest are closed from the data that was saved for them.
 */
object OpenSessionRecovery {

    private const val TAG = "OpenSessionRecovery"

    /** Below this the session is empty padding - not worth keeping. */
    private const val MIN_SAVED_DISTANCE_M = 100.0

    /** Below this the session is empty padding - not worth keeping. */
    private const val MIN_SAVED_STROKES = 50

    /** Below this moving time there is no rate worth recording. */
    private const val MIN_MILLIS = 1_000L

    private const val MILLIS_PER_MINUTE = 60_000.0

    /**
     * Closes every session still recording. Each session gets its own
     * transaction, so one failure cannot strand the rest.
     */
    suspend fun closeOpenSessions(db: TaktDatabase, dao: SessionDao = db.sessionDao()) {
        for (session in dao.recordingSessions()) {
            try {
                db.withTransaction {
                    // The check, the piece and block updates, and the delete or update share one
                    // transaction, so a failure rolls back this session's partial close.
                    if (shouldDiscard(dao, session)) dao.deleteSession(session.id)
                    else dao.updateSession(close(dao, session))
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so coroutine cancellation stops the loop
                // instead of being logged as one failed session.
                throw e
            } catch (e: Exception) {
                Diag.e(TAG, "Closing open session ${session.id} failed", e)
            }
        }
    }

    /**
     * True when the session has too little distance, too few strokes and no
     * pieces to be worth keeping.
     */
    internal suspend fun shouldDiscard(dao: SessionDao, session: SessionEntity): Boolean {
        val last = dao.lastTrackPoint(session.id)
        // A session with no track points counts as zero distance. It is discarded only when all
        // three tests fall short.
        if ((last?.distanceM ?: 0.0) >= MIN_SAVED_DISTANCE_M) return false
        if (dao.strokes(session.id).size >= MIN_SAVED_STROKES) return false
        return dao.pieces(session.id).isEmpty()
    }

    internal suspend fun close(dao: SessionDao, session: SessionEntity): SessionEntity {
        val last = dao.lastTrackPoint(session.id)
        // With no track points the end equals the start, so elapsed and moving time are 0 and spm
        // and pace stay null.
        val endMillis = last?.timeMillis ?: session.startMillis
        val distance = last?.distanceM ?: 0.0
        val elapsed = endMillis - session.startMillis

        // Keep the recorded moving time if there is one, capped at the
        // elapsed time; otherwise fall back to the elapsed time.
        val moving = if (session.movingMillis > 0) session.movingMillis.coerceAtMost(elapsed)
        else elapsed
        val strokes = dao.strokes(session.id).size
        val heartRate = dao.trackPoints(session.id).mapNotNull { it.heartRate }

        // Blocks and pieces left open are ended at the session's end time.
        dao.pieces(session.id).forEach { piece ->
            dao.blocks(piece.id).filter { it.endMillis == null }
                .forEach { dao.updateBlock(it.copy(endMillis = endMillis)) }
            // Open blocks are ended even when their piece was already closed.
            if (piece.endMillis == null)
                dao.updatePiece(piece.copy(endMillis = endMillis, abandoned = true))
        }

        // For example, 300 strokes over 600000 ms of moving time give 300 / 10 = 30 spm.
        return session.copy(
            state = "stopped",
            endMillis = endMillis,
            distanceM = distance,
            movingMillis = moving,
            elapsedMillis = elapsed,
            strokes = strokes,
            avgRateSpm = if (moving < MIN_MILLIS || strokes <= 0) null
            else strokes / (moving / MILLIS_PER_MINUTE),
            avgSplitSec = if (moving >= MIN_MILLIS && distance >= 1.0) Split.secondsPer(
                distance / (moving / 1000.0),
                (session.ergKind ?: ErgKind.UNKNOWN).paceDistanceM,
            ) else null,
            avgHeartRate = heartRate.takeIf { it.isNotEmpty() }?.let { Math.round(it.average()).toInt() },
            maxHeartRate = heartRate.maxOrNull(),
        )
    }
}
