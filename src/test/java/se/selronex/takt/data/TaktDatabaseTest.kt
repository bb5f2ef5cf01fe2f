/*
 * Tests TaktDatabase's DAOs under Robolectric on an in-memory database. The checks cover the ORDER
 * BY of each query, cascade delete, Strava flags, races saved with lanes and points, workouts
 * ordered by last use, and a full TCX export built by ExportMapper from stored rows. Two further
 * tests write older on-disk schemas by hand and open them with TaktDatabase.create, which must run
 * every migration up to version 9 and pass Room's schema check while keeping existing values. Most
 * DAO calls are suspend functions, which is why each test runs inside runBlocking.
 */
package se.selronex.takt.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.export.TcxWriter
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.data.entities.PieceEntity
import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.data.entities.RaceLaneEntity
import se.selronex.takt.data.entities.RacePointEntity
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.SplitEntity
import se.selronex.takt.data.entities.StrokeEntity
import se.selronex.takt.data.entities.TrackPointEntity

/**
 * Robolectric supplies the Android context and SQLite needed by Room and the framework open
 * helper.
 */
@RunWith(RobolectricTestRunner::class)
// A plain Application, so the app's own start-up does not open the database first.
@Config(application = Application::class)
class TaktDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a fresh test instance for each test method, so each test gets its own empty
     * in-memory database.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, TaktDatabase::class.java).build()
    private val dao = db.sessionDao()

    /**
     * Closes the database after each test.
     */
    @After fun close() = db.close()

    /**
     * A session with only the state set to something meaningful; the rest are zeros and nulls.
     */
    private fun session(state: String) = SessionEntity(
        startMillis = 0, endMillis = null, state = state, distanceM = 0.0, movingMillis = 0, strokes = 0,
        avgRateSpm = null, avgSplitSec = null, avgHeartRate = null, maxHeartRate = null, notes = null,
    )

    /**
     * Every piece uses a 500 m distance spec, stored as JSON, which shows up later as "500 m" in
     * the export notes.
     */
    private fun piece(sessionId: Long, index: Int, start: Long, end: Long) = PieceEntity(
        sessionId = sessionId, index = index, spec = PieceSpecJson.encode(PieceSpec.Distance(500)),
        startMillis = start, endMillis = end, distanceM = 0.0, movingMillis = 0, strokes = 0,
        avgRateSpm = null, avgSplitSec = null, abandoned = false,
    )

    /**
     * Each block has 10 strokes, the count the export notes repeat.
     */
    private fun block(pieceId: Long, index: Int, work: Boolean, start: Long, end: Long) = BlockEntity(
        pieceId = pieceId, index = index, work = work, startMillis = start, endMillis = end,
        distanceM = 0.0, movingMillis = 0, strokes = 10, avgRateSpm = null, avgSplitSec = null,
    )

    /**
     * Every point carries stroke rate 24, which the TCX export writes as Cadence.
     */
    private fun point(sessionId: Long, t: Long, d: Double) = TrackPointEntity(
        sessionId = sessionId, timeMillis = t, lat = 59.0, lon = 18.0, altitudeM = null, speedMps = 4.0,
        accuracyM = 5f, distanceM = d, heartRate = 150, rateSpm = 24, pieceId = null, blockId = null,
    )

    private fun stroke(sessionId: Long, t: Long) = StrokeEntity(
        sessionId = sessionId, timeMillis = t, rateSpm = 24, driveDistanceM = 10.0,
        cumulativeDistanceM = 0.0, pieceId = null, blockId = null,
    )

    @Test fun sessionAggregateReadsBackInOrderAndExportsTcx() = runBlocking {
        val id = dao.insertSession(session("recording"))
        // Written out of order, so only the queries' ORDER BY puts them right.
        val late = dao.insertPiece(piece(id, 1, 60_000, 90_000))
        val early = dao.insertPiece(piece(id, 0, 10_000, 40_000))
        dao.insertBlock(block(early, 1, false, 25_000, 40_000))
        dao.insertBlock(block(early, 0, true, 10_000, 25_000))
        dao.insertSplit(SplitEntity(sessionId = id, index = 1, startMovingMillis = 5, endMovingMillis = 9, strokes = 2, avgRateSpm = null))
        dao.insertSplit(SplitEntity(sessionId = id, index = 0, startMovingMillis = 0, endMovingMillis = 5, strokes = 2, avgRateSpm = null))
        // The stroke id is kept so power can be set on it after insertion.
        val s1 = dao.insertStroke(stroke(id, 20_000))
        dao.insertStroke(stroke(id, 10_000))
        dao.updateStrokePower(s1, 250)
        dao.insertTrackPoint(point(id, 100_000, 400.0))
        dao.insertTrackPoint(point(id, 0, 0.0))

        // Pieces come back by index, so the piece inserted second comes first.
        assertEquals(listOf(early, late), dao.pieces(id).map { it.id })
        assertEquals(listOf(0, 1), dao.blocks(early).map { it.index })
        assertEquals(listOf(0, 1), dao.splits(id).map { it.index })
        // The stroke at 20_000 ms, which holds the power, comes back before the one at 10_000 ms.
        assertEquals(listOf(250, null), dao.strokes(id).map { it.powerW })
        // Track points, in contrast, come back in ascending time.
        assertEquals(listOf(0L, 100_000L), dao.trackPoints(id).map { it.timeMillis })
        // The last point stored, not the latest in time.
        assertEquals(0L, dao.lastTrackPoint(id)?.timeMillis)

        // ExportMapper.load may return null, so checkNotNull makes a missing session fail here.
        val tcx = TcxWriter.write(checkNotNull(ExportMapper.load(dao, id, ZoneOffset.UTC)))
        // The work block's lap is noted with the piece's distance and the block's strokes; the
        // rest block's lap is noted "Rest".
        assertTrue(tcx.contains("<Notes>500 m, 10 strokes</Notes>"))
        assertTrue(tcx.contains("<Notes>Rest, 10 strokes</Notes>"))
        // The total distance is the 400 m of the point at 100_000 ms, the latest in time.
        assertTrue(tcx.contains("<DistanceMeters>400.0</DistanceMeters>"))
        assertTrue(tcx.contains("<Cadence>24</Cadence>"))
    }

    @Test fun recordingAndStoppedSessionsAndStravaFlag() = runBlocking {
        val open = dao.insertSession(session("recording"))
        val done = dao.insertSession(session("stopped").copy(startMillis = 1))
        // Only sessions in state "recording" are listed.
        assertEquals(listOf(open), dao.recordingSessions().map { it.id })
        // first() takes the Flow's current result without waiting for later changes.
        assertEquals(listOf(done), dao.observeStoppedSessions().first().map { it.id })

        dao.markStravaUploaded(done)
        assertTrue(checkNotNull(dao.session(done)).stravaUploaded)
        // Deleting a session takes its strokes with it.
        dao.insertStroke(stroke(open, 0))
        dao.deleteSession(open)
        // The cascade leaves no strokes for the deleted session.
        assertEquals(0, dao.strokes(open).size)
    }

    @Test fun raceSavedWithLanesAndPoints() = runBlocking {
        val races = db.raceDao()
        // Lanes are built with raceId 0; the check on points below shows that save sets the real
        // race id on the points it stores.
        val lane = { pos: Int -> RaceLaneEntity(raceId = 0, address = "A$pos", name = "L$pos", kind = null, finishMillis = null, distanceM = 0.0, avgPaceSec = null, avgRate = null, strokes = 0, position = pos, falseStart = false) }
        // save takes the race, its lanes and a function that receives the new lane ids and returns
        // the points. Here that is two points per lane at 2_000 and 1_000 ms, with distance t /
        // 100.
        val id = races.save(RaceEntity(startMillis = 5, goalType = "DISTANCE", goalValue = 500, countdownSeconds = 10, endMillis = null), listOf(lane(2), lane(1))) { ids ->
            ids.flatMap { laneId -> listOf(2_000L, 1_000L).map { RacePointEntity(0, laneId, it, it / 100.0) } }
        }
        val detail = checkNotNull(races.detail(id))
        // Lanes come back by position although they were given in order 2, 1.
        assertEquals(listOf(1, 2), detail.lanes.map { it.position })
        // Points come back grouped by lane and ascending in time within each lane.
        assertEquals(listOf(1_000L, 2_000L, 1_000L, 2_000L), detail.points.map { it.tMillis })
        assertTrue(detail.points.all { it.raceId == id })
        races.delete(id)
        // After delete, detail finds nothing.
        assertNull(races.detail(id))
    }

    @Test fun workoutsOrderedByLastUse() = runBlocking {
        val workouts = db.workoutDao()
        val step = WorkoutStep(PieceSpec.Time(60_000), 30, Start.FIRST_STROKE, MetronomeMode.OFF)
        // The second argument is the last-use time in milliseconds.
        val a = workouts.insert(WorkoutJson.toEntity(Workout(0, "A", listOf(step)), 1_000))
        workouts.insert(WorkoutJson.toEntity(Workout(0, "B", listOf(step)), 2_000))
        // The most recently used workout comes first: B at 2_000 before A at 1_000.
        assertEquals(listOf("B", "A"), workouts.observeAll().first().map { it.name })
        // touch moves A's last use to 3_000, putting it first.
        workouts.touch(a, 3_000)
        val first = WorkoutJson.toWorkout(workouts.observeAll().first().first())
        // Converting the stored entity back gives an equal Workout with the id the database
        // assigned.
        assertEquals(Workout(a, "A", listOf(step)), first)
    }

    /**
     * A version 1 schema written as raw SQL, with one stopped session (55 s moving time, 250 m)
     * and one track point at 250 m.
     */
    private val versionOne = listOf(
        "CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, startMillis INTEGER NOT NULL, endMillis INTEGER, state TEXT NOT NULL, distanceM REAL NOT NULL, movingMillis INTEGER NOT NULL, strokes INTEGER NOT NULL, avgRateSpm REAL, avgSplitSec REAL, avgHeartRate INTEGER, maxHeartRate INTEGER, notes TEXT)",
        "CREATE TABLE `pieces` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `index` INTEGER NOT NULL, `spec` TEXT NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER, `distanceM` REAL NOT NULL, `movingMillis` INTEGER NOT NULL, `strokes` INTEGER NOT NULL, `avgRateSpm` REAL, `avgSplitSec` REAL, `abandoned` INTEGER NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_pieces_sessionId` ON `pieces` (`sessionId`)",
        "CREATE TABLE `blocks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pieceId` INTEGER NOT NULL, `index` INTEGER NOT NULL, `work` INTEGER NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER, `distanceM` REAL NOT NULL, `movingMillis` INTEGER NOT NULL, `strokes` INTEGER NOT NULL, `avgRateSpm` REAL, `avgSplitSec` REAL, FOREIGN KEY(`pieceId`) REFERENCES `pieces`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_blocks_pieceId` ON `blocks` (`pieceId`)",
        "CREATE TABLE `strokes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `timeMillis` INTEGER NOT NULL, `rateSpm` INTEGER, `driveDistanceM` REAL, `cumulativeDistanceM` REAL NOT NULL, `pieceId` INTEGER, `blockId` INTEGER, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_strokes_sessionId` ON `strokes` (`sessionId`)",
        "CREATE TABLE track_points (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sessionId INTEGER NOT NULL, timeMillis INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, altitudeM REAL, speedMps REAL, accuracyM REAL NOT NULL, distanceM REAL NOT NULL, heartRate INTEGER, rateSpm INTEGER, pieceId INTEGER, blockId INTEGER)",
        "INSERT INTO sessions VALUES (1, 0, 60000, 'stopped', 250.0, 55000, 20, NULL, NULL, NULL, NULL, 'old')",
        "INSERT INTO track_points VALUES (1, 1, 60000, 59.0, 18.0, NULL, NULL, 5.0, 250.0, NULL, NULL, NULL, NULL)",
    )

    @Test fun versionOneDatabaseMigratesThroughCreate() = runBlocking {
        // The file TaktDatabase.create is expected to open; the parent folder may not exist yet in
        // the test sandbox.
        val file = context.getDatabasePath("takt.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            versionOne.forEach(old::execSQL)
            // Setting the user version to 1 makes the next open run the migrations from 1 onward.
            old.version = 1
        }
        // Opening runs every migration and then Room's check of each table against the entities.
        val migrated = TaktDatabase.create(context)
        try {
            val s = checkNotNull(migrated.sessionDao().session(1))
            // The migrated elapsed time is 55_000, the old moving time, not endMillis −
            // startMillis (60_000).
            assertEquals(55_000L, s.elapsedMillis)
            // Rows that existed before the source column get WATER.
            assertEquals(SessionSource.WATER, s.source)
            assertEquals(false, s.stravaUploaded)
            assertEquals(250.0, migrated.sessionDao().lastTrackPoint(1)?.distanceM)
            // After every migration the database is at version 9.
            assertEquals(9, migrated.openHelper.readableDatabase.version)
        } finally {
            migrated.close()
        }
    }

    @Test fun versionFourDatabaseKeepsItsStravaFlags() = runBlocking {
        // A version 4 database, built by the earlier migrations, with its session uploaded.
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name("takt.db")
                .callback(object : SupportSQLiteOpenHelper.Callback(4) {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        versionOne.forEach(db::execSQL)
                        // The first three migrations bring the raw version 1 schema up to version
                        // 4, which has the stravaUploaded column.
                        listOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).forEach { it.migrate(db) }
                        // Marks every session uploaded, so the test can check that later
                        // migrations keep the flag.
                        db.execSQL("UPDATE sessions SET stravaUploaded = 1")
                    }
                    // This database is only ever created at version 4 here, so there is nothing to
                    // upgrade.
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                }).build(),
        )
        // Opening for writing runs onCreate and stamps version 4. Closing it releases the file
        // before TaktDatabase.create opens it.
        helper.writableDatabase.close()
        val migrated = TaktDatabase.create(context)
        try {
            assertEquals(true, checkNotNull(migrated.sessionDao().session(1)).stravaUploaded)
        } finally {
            migrated.close()
        }
    }
}
