package se.selronex.takt.record

import se.selronex.takt.core.metrics.ClosedSplit
import se.selronex.takt.core.metrics.SegmentStats
import se.selronex.takt.core.metrics.SplitTracker
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.SplitEntity

/**
 * Feeds the tracker from movement snapshots and persists every split that closes;
 * when announce is set, each persisted split is also passed to onSplit.
 */
class SplitRecorder(
    private val dao: SessionDao,
    private val onSplit: (ClosedSplit) -> Unit, // called for each announced split
) {
    private val tracker = SplitTracker()

    /**
     * With announce false, closed splits are still stored but onSplit is not called.
     */
    suspend fun track(sessionId: Long, outing: SegmentStats, now: Long, announce: Boolean = true) {
        // One update may close no split, one, or several; each is inserted in the order returned.
        for (split in tracker.update(outing.distanceM, outing.elapsedMillis(now), outing.strokes)) {
            dao.insertSplit(
                SplitEntity(
                    sessionId = sessionId,
                    index = split.index,
                    startMovingMillis = split.startMovingMillis,
                    endMovingMillis = split.endMovingMillis,
                    strokes = split.strokes,
                    avgRateSpm = split.avgRateSpm,
                ),
            )
            // Runs only after the insert returns, so a failing insert skips the announcement.
            if (announce) onSplit(split)
        }
    }
}
