/*
 * Upgrades the app's Room database schema one version at a time, from 1 up to 9, with each
 * Migration object issuing raw SQL through SupportSQLiteDatabase. Room chains the steps whose from
 * and to versions link the stored version to the target, so each step relies on the tables left by
 * the one before it. Changes that ALTER TABLE cannot make are done by building a new table,
 * copying the rows, dropping the old table and renaming the new one. The last step reads the live
 * column list before it alters anything.
 */
package se.selronex.takt.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Older rows have no elapsed time, so it is backfilled from moving time.
        db.execSQL("ALTER TABLE sessions ADD COLUMN elapsedMillis INTEGER NOT NULL DEFAULT 0")
        // This must run after the ADD COLUMN above, which gives every existing row 0. For example,
        // a row with movingMillis 600000 ends with elapsedMillis 600000.
        db.execSQL("UPDATE sessions SET elapsedMillis = movingMillis")
        // The column is nullable with no default, so rows that already exist read NULL for boat.
        db.execSQL("ALTER TABLE sessions ADD COLUMN boat TEXT")
        // ON DELETE CASCADE ties each split to its session row. `index` is quoted because INDEX is
        // an SQL keyword.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `splits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`sessionId` INTEGER NOT NULL, `index` INTEGER NOT NULL, " +
                "`startMovingMillis` INTEGER NOT NULL, `endMovingMillis` INTEGER NOT NULL, " +
                "`strokes` INTEGER NOT NULL, `avgRateSpm` REAL, " +
                "FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
        // The index on sessionId backs lookups of splits by session and the foreign key check on
        // delete.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_splits_sessionId` ON `splits` (`sessionId`)")
    }
}

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing rows get 0 from the NOT NULL default. ADD COLUMN on a NOT NULL column fails in
        // SQLite without such a default.
        db.execSQL("ALTER TABLE sessions ADD COLUMN stravaUploaded INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Rows written before the flag existed default to non-demo.
        db.execSQL("ALTER TABLE sessions ADD COLUMN demo INTEGER NOT NULL DEFAULT 0")
        // The workouts table has no foreign keys, so its rows are not tied to any session.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `workouts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`name` TEXT NOT NULL, `steps` TEXT NOT NULL, `createdMillis` INTEGER NOT NULL, `lastUsedMillis` INTEGER NOT NULL)",
        )
    }
}

val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Rebuild sessions, replacing the demo flag with a source column; the upload flag is kept.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `sessions_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`startMillis` INTEGER NOT NULL, `endMillis` INTEGER, `state` TEXT NOT NULL, " +
                "`distanceM` REAL NOT NULL, `movingMillis` INTEGER NOT NULL, " +
                "`strokes` INTEGER NOT NULL, `avgRateSpm` REAL, `avgSplitSec` REAL, " +
                "`avgHeartRate` INTEGER, `maxHeartRate` INTEGER, `notes` TEXT, " +
                "`elapsedMillis` INTEGER NOT NULL DEFAULT 0, `boat` TEXT, " +
                "`source` TEXT NOT NULL DEFAULT 'WATER', `stravaUploaded` INTEGER NOT NULL DEFAULT 0)",
        )
        // Ids are copied unchanged so that rows in other tables pointing at sessions still match.
        // The CASE maps demo 1 to 'DEMO' and any other value, such as 0, to 'WATER'.
        db.execSQL(
            "INSERT INTO `sessions_new` (`id`, `startMillis`, `endMillis`, `state`, `distanceM`, " +
                "`movingMillis`, `strokes`, `avgRateSpm`, `avgSplitSec`, `avgHeartRate`, `maxHeartRate`, " +
                "`notes`, `elapsedMillis`, `boat`, `source`, `stravaUploaded`) " +
                "SELECT `id`, `startMillis`, `endMillis`, `state`, `distanceM`, " +
                "`movingMillis`, `strokes`, `avgRateSpm`, `avgSplitSec`, `avgHeartRate`, `maxHeartRate`, " +
                "`notes`, `elapsedMillis`, `boat`, CASE WHEN `demo` = 1 THEN 'DEMO' ELSE 'WATER' END, `stravaUploaded` " +
                "FROM `sessions`",
        )
        // The old table is dropped before the rename because the name `sessions` has to be free
        // first.
        db.execSQL("DROP TABLE `sessions`")
        db.execSQL("ALTER TABLE `sessions_new` RENAME TO `sessions`")
    }
}

val MIGRATION_5_6: Migration = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Rebuild track_points with nullable coordinates and foreign keys to pieces and blocks.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `track_points_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`sessionId` INTEGER NOT NULL, `timeMillis` INTEGER NOT NULL, " +
                "`lat` REAL, `lon` REAL, `altitudeM` REAL, `speedMps` REAL, " +
                "`accuracyM` REAL NOT NULL, `distanceM` REAL NOT NULL, `heartRate` INTEGER, `rateSpm` INTEGER, " +
                "`pieceId` INTEGER, `blockId` INTEGER, " +
                "FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , " +
                "FOREIGN KEY(`pieceId`) REFERENCES `pieces`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , " +
                "FOREIGN KEY(`blockId`) REFERENCES `blocks`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )",
        )
        // Every column is copied as it stands, ids included, so pieceId and blockId values carry
        // over to the new foreign keys.
        db.execSQL(
            "INSERT INTO `track_points_new` (`id`, `sessionId`, `timeMillis`, `lat`, `lon`, `altitudeM`, " +
                "`speedMps`, `accuracyM`, `distanceM`, `heartRate`, `rateSpm`, `pieceId`, `blockId`) " +
                "SELECT `id`, `sessionId`, `timeMillis`, `lat`, `lon`, `altitudeM`, " +
                "`speedMps`, `accuracyM`, `distanceM`, `heartRate`, `rateSpm`, `pieceId`, `blockId` " +
                "FROM `track_points`",
        )
        // The drop comes first so that the rename to `track_points` does not clash with an
        // existing table.
        db.execSQL("DROP TABLE `track_points`")
        db.execSQL("ALTER TABLE `track_points_new` RENAME TO `track_points`")
        // The indices went with the old table, so they are created again.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_sessionId_timeMillis` ON `track_points` (`sessionId`, `timeMillis`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_pieceId` ON `track_points` (`pieceId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_blockId` ON `track_points` (`blockId`)")

        // The erg columns are nullable, so existing sessions read NULL for them.
        db.execSQL("ALTER TABLE `sessions` ADD COLUMN `ergSerial` TEXT")
        db.execSQL("ALTER TABLE `sessions` ADD COLUMN `dragFactor` INTEGER")

        // The new stroke metrics are nullable too, so existing strokes read NULL.
        db.execSQL("ALTER TABLE `strokes` ADD COLUMN `powerW` INTEGER")
        db.execSQL("ALTER TABLE `strokes` ADD COLUMN `driveLengthM` REAL")
        db.execSQL("ALTER TABLE `strokes` ADD COLUMN `driveMillis` INTEGER")

        // Only sessionId has a foreign key here. strokeId is a plain integer, so deleting a stroke
        // row does not remove its curve, while deleting the session does.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `force_curves` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`sessionId` INTEGER NOT NULL, `strokeId` INTEGER NOT NULL, `samples` BLOB NOT NULL, " +
                "`unit` TEXT NOT NULL, " +
                "FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
        // The index serves per-session lookups and the cascade delete from sessions.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_force_curves_sessionId` ON `force_curves` (`sessionId`)")
    }
}

val MIGRATION_6_7: Migration = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is nullable, so sessions stored before this step read NULL.
        db.execSQL("ALTER TABLE `sessions` ADD COLUMN `ergKind` TEXT")
    }
}

val MIGRATION_7_8: Migration = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Races, with their lanes and sampled progress points hanging off them.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `races` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`startMillis` INTEGER NOT NULL, `goalType` TEXT NOT NULL, `goalValue` INTEGER NOT NULL, " +
                "`countdownSeconds` INTEGER NOT NULL, `endMillis` INTEGER)",
        )
        // The lanes of a race are removed with it through the cascade. falseStart and position are
        // NOT NULL with no default, so every insert must supply them.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `race_lanes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`raceId` INTEGER NOT NULL, `address` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                "`kind` TEXT, `finishMillis` INTEGER, `distanceM` REAL NOT NULL, " +
                "`avgPaceSec` REAL, `avgRate` INTEGER, `strokes` INTEGER NOT NULL, " +
                "`position` INTEGER NOT NULL, `falseStart` INTEGER NOT NULL, " +
                "FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
        // The index on raceId serves loading a race's lanes and the cascade.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_race_lanes_raceId` ON `race_lanes` (`raceId`)")
        // The composite primary key allows one progress point per lane per timestamp, and an
        // insert repeating raceId, laneId and tMillis is rejected. laneId has no foreign key, so
        // only deleting the race clears these points.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `race_points` (`raceId` INTEGER NOT NULL, " +
                "`laneId` INTEGER NOT NULL, `tMillis` INTEGER NOT NULL, `distanceM` REAL NOT NULL, " +
                "PRIMARY KEY(`raceId`, `laneId`, `tMillis`), " +
                "FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
    }
}

/**
 * A database made at versions 5 to 8 has no stravaUploaded, so its rows read 0 after this step;
 * one upgraded from version 4 or below kept the column and its flags through the 4 -> 5 rebuild.
 */
val MIGRATION_8_9: Migration = object : Migration(8, 9) {
    // The step checks the columns first because SQLite rejects ADD COLUMN for a column name the
    // table already has.
    override fun migrate(db: SupportSQLiteDatabase) {
        val columns = db.query("PRAGMA table_info(`sessions`)").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")) else null }.toList()
        }
        if ("stravaUploaded" !in columns) {
            // Existing rows read 0 from the default. When the column is already there, nothing is
            // altered and its stored values stay as they are.
            db.execSQL("ALTER TABLE `sessions` ADD COLUMN `stravaUploaded` INTEGER NOT NULL DEFAULT 0")
        }
    }
}
