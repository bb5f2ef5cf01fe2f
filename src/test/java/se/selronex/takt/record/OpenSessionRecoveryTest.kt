/*
 * Checks OpenSessionRecovery.closeOpenSessions on an in-memory Room database. Sessions still
 * marked recording must be finished from their saved track points, and a session with no points
 * must be deleted.
 */
package se.selronex.takt.record

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.selronex.takt.data.TaktDatabase
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.TrackPointEntity

@RunWith(RobolectricTestRunner::class)
class OpenSessionRecoveryTest {
    /** A session left `recording` is closed from its saved track; one with nothing saved is dropped. */
    @Test
    fun closesSessionsLeftRecording() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), TaktDatabase::class.java).build()
        val dao = db.sessionDao()
        // Builds a session as it stands mid-recording: no end time, zero totals and no averages.
        fun open(start: Long) = SessionEntity(
            startMillis = start, endMillis = null, state = "recording", distanceM = 0.0, movingMillis = 0, strokes = 0,
            avgRateSpm = null, avgSplitSec = null, avgHeartRate = null, maxHeartRate = null, notes = null,
        )
        val kept = dao.insertSession(open(1_000L))
        val empty = dao.insertSession(open(5_000L))
        dao.insertTrackPoint(
            TrackPointEntity(
                sessionId = kept, timeMillis = 101_000L, lat = 59.3, lon = 18.0, altitudeM = null, speedMps = 4.0,
                accuracyM = 3f, distanceM = 500.0, heartRate = 150, rateSpm = 24, pieceId = null, blockId = null,
            ),
        )

        OpenSessionRecovery.closeOpenSessions(db)

        val closed = dao.session(kept)!!
        // The only point, at 101 000 ms, ends the session that started at 1 000 ms, so 100 000 ms
        // have elapsed. 500 m in 100 s is a split of 100 s per 500 m, and the point's heart rate
        // of 150 becomes the average.
        assertEquals(listOf("stopped", 101_000L, 100_000L, 500.0, 100.0, 150), with(closed) {
            listOf(state, endMillis, elapsedMillis, distanceM, avgSplitSec, avgHeartRate)
        })
        // The session with no track point is gone, not closed.
        assertNull(dao.session(empty))
        db.close()
    }
}
