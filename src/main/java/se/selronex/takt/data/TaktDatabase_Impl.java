package se.selronex.takt.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaktDatabase_Impl extends TaktDatabase {
  private volatile SessionDao _sessionDao;

  private volatile WorkoutDao _workoutDao;

  private volatile ForceCurveDao _forceCurveDao;

  private volatile RaceDao _raceDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER, `state` TEXT NOT NULL, `distanceM` REAL NOT NULL, `movingMillis` INTEGER NOT NULL, `strokes` INTEGER NOT NULL, `avgRateSpm` REAL, `avgSplitSec` REAL, `avgHeartRate` INTEGER, `maxHeartRate` INTEGER, `notes` TEXT, `elapsedMillis` INTEGER NOT NULL DEFAULT 0, `boat` TEXT, `source` TEXT NOT NULL DEFAULT 'WATER', `ergSerial` TEXT, `dragFactor` INTEGER, `ergKind` TEXT, `stravaUploaded` INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pieces` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `index` INTEGER NOT NULL, `spec` TEXT NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER, `distanceM` REAL NOT NULL, `movingMillis` INTEGER NOT NULL, `strokes` INTEGER NOT NULL, `avgRateSpm` REAL, `avgSplitSec` REAL, `abandoned` INTEGER NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pieces_sessionId` ON `pieces` (`sessionId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `blocks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pieceId` INTEGER NOT NULL, `index` INTEGER NOT NULL, `work` INTEGER NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER, `distanceM` REAL NOT NULL, `movingMillis` INTEGER NOT NULL, `strokes` INTEGER NOT NULL, `avgRateSpm` REAL, `avgSplitSec` REAL, FOREIGN KEY(`pieceId`) REFERENCES `pieces`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blocks_pieceId` ON `blocks` (`pieceId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `splits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `index` INTEGER NOT NULL, `startMovingMillis` INTEGER NOT NULL, `endMovingMillis` INTEGER NOT NULL, `strokes` INTEGER NOT NULL, `avgRateSpm` REAL, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_splits_sessionId` ON `splits` (`sessionId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `strokes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `timeMillis` INTEGER NOT NULL, `rateSpm` INTEGER, `driveDistanceM` REAL, `cumulativeDistanceM` REAL NOT NULL, `pieceId` INTEGER, `blockId` INTEGER, `powerW` INTEGER, `driveLengthM` REAL, `driveMillis` INTEGER, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_strokes_sessionId` ON `strokes` (`sessionId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `timeMillis` INTEGER NOT NULL, `lat` REAL, `lon` REAL, `altitudeM` REAL, `speedMps` REAL, `accuracyM` REAL NOT NULL, `distanceM` REAL NOT NULL, `heartRate` INTEGER, `rateSpm` INTEGER, `pieceId` INTEGER, `blockId` INTEGER, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`pieceId`) REFERENCES `pieces`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`blockId`) REFERENCES `blocks`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_sessionId_timeMillis` ON `track_points` (`sessionId`, `timeMillis`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_pieceId` ON `track_points` (`pieceId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_blockId` ON `track_points` (`blockId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `force_curves` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `strokeId` INTEGER NOT NULL, `samples` BLOB NOT NULL, `unit` TEXT NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_force_curves_sessionId` ON `force_curves` (`sessionId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `workouts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `steps` TEXT NOT NULL, `createdMillis` INTEGER NOT NULL, `lastUsedMillis` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `races` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startMillis` INTEGER NOT NULL, `goalType` TEXT NOT NULL, `goalValue` INTEGER NOT NULL, `countdownSeconds` INTEGER NOT NULL, `endMillis` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `race_lanes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raceId` INTEGER NOT NULL, `address` TEXT NOT NULL, `name` TEXT NOT NULL, `kind` TEXT, `finishMillis` INTEGER, `distanceM` REAL NOT NULL, `avgPaceSec` REAL, `avgRate` INTEGER, `strokes` INTEGER NOT NULL, `position` INTEGER NOT NULL, `falseStart` INTEGER NOT NULL, FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_race_lanes_raceId` ON `race_lanes` (`raceId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `race_points` (`raceId` INTEGER NOT NULL, `laneId` INTEGER NOT NULL, `tMillis` INTEGER NOT NULL, `distanceM` REAL NOT NULL, PRIMARY KEY(`raceId`, `laneId`, `tMillis`), FOREIGN KEY(`raceId`) REFERENCES `races`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5525e171826a1ede499d38f36704a65e')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `sessions`");
        db.execSQL("DROP TABLE IF EXISTS `pieces`");
        db.execSQL("DROP TABLE IF EXISTS `blocks`");
        db.execSQL("DROP TABLE IF EXISTS `splits`");
        db.execSQL("DROP TABLE IF EXISTS `strokes`");
        db.execSQL("DROP TABLE IF EXISTS `track_points`");
        db.execSQL("DROP TABLE IF EXISTS `force_curves`");
        db.execSQL("DROP TABLE IF EXISTS `workouts`");
        db.execSQL("DROP TABLE IF EXISTS `races`");
        db.execSQL("DROP TABLE IF EXISTS `race_lanes`");
        db.execSQL("DROP TABLE IF EXISTS `race_points`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsSessions = new HashMap<String, TableInfo.Column>(19);
        _columnsSessions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("startMillis", new TableInfo.Column("startMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("endMillis", new TableInfo.Column("endMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("distanceM", new TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("movingMillis", new TableInfo.Column("movingMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("strokes", new TableInfo.Column("strokes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("avgRateSpm", new TableInfo.Column("avgRateSpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("avgSplitSec", new TableInfo.Column("avgSplitSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("avgHeartRate", new TableInfo.Column("avgHeartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("maxHeartRate", new TableInfo.Column("maxHeartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("elapsedMillis", new TableInfo.Column("elapsedMillis", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("boat", new TableInfo.Column("boat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("source", new TableInfo.Column("source", "TEXT", true, 0, "'WATER'", TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("ergSerial", new TableInfo.Column("ergSerial", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("dragFactor", new TableInfo.Column("dragFactor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("ergKind", new TableInfo.Column("ergKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessions.put("stravaUploaded", new TableInfo.Column("stravaUploaded", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessions = new TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions);
        final TableInfo _existingSessions = TableInfo.read(db, "sessions");
        if (!_infoSessions.equals(_existingSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "sessions(se.selronex.takt.data.entities.SessionEntity).\n"
                  + " Expected:\n" + _infoSessions + "\n"
                  + " Found:\n" + _existingSessions);
        }
        final HashMap<String, TableInfo.Column> _columnsPieces = new HashMap<String, TableInfo.Column>(12);
        _columnsPieces.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("spec", new TableInfo.Column("spec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("startMillis", new TableInfo.Column("startMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("endMillis", new TableInfo.Column("endMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("distanceM", new TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("movingMillis", new TableInfo.Column("movingMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("strokes", new TableInfo.Column("strokes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("avgRateSpm", new TableInfo.Column("avgRateSpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("avgSplitSec", new TableInfo.Column("avgSplitSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPieces.put("abandoned", new TableInfo.Column("abandoned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPieces = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysPieces.add(new TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPieces = new HashSet<TableInfo.Index>(1);
        _indicesPieces.add(new TableInfo.Index("index_pieces_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
        final TableInfo _infoPieces = new TableInfo("pieces", _columnsPieces, _foreignKeysPieces, _indicesPieces);
        final TableInfo _existingPieces = TableInfo.read(db, "pieces");
        if (!_infoPieces.equals(_existingPieces)) {
          return new RoomOpenHelper.ValidationResult(false, "pieces(se.selronex.takt.data.entities.PieceEntity).\n"
                  + " Expected:\n" + _infoPieces + "\n"
                  + " Found:\n" + _existingPieces);
        }
        final HashMap<String, TableInfo.Column> _columnsBlocks = new HashMap<String, TableInfo.Column>(11);
        _columnsBlocks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("pieceId", new TableInfo.Column("pieceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("work", new TableInfo.Column("work", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("startMillis", new TableInfo.Column("startMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("endMillis", new TableInfo.Column("endMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("distanceM", new TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("movingMillis", new TableInfo.Column("movingMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("strokes", new TableInfo.Column("strokes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("avgRateSpm", new TableInfo.Column("avgRateSpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlocks.put("avgSplitSec", new TableInfo.Column("avgSplitSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlocks = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysBlocks.add(new TableInfo.ForeignKey("pieces", "CASCADE", "NO ACTION", Arrays.asList("pieceId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesBlocks = new HashSet<TableInfo.Index>(1);
        _indicesBlocks.add(new TableInfo.Index("index_blocks_pieceId", false, Arrays.asList("pieceId"), Arrays.asList("ASC")));
        final TableInfo _infoBlocks = new TableInfo("blocks", _columnsBlocks, _foreignKeysBlocks, _indicesBlocks);
        final TableInfo _existingBlocks = TableInfo.read(db, "blocks");
        if (!_infoBlocks.equals(_existingBlocks)) {
          return new RoomOpenHelper.ValidationResult(false, "blocks(se.selronex.takt.data.entities.BlockEntity).\n"
                  + " Expected:\n" + _infoBlocks + "\n"
                  + " Found:\n" + _existingBlocks);
        }
        final HashMap<String, TableInfo.Column> _columnsSplits = new HashMap<String, TableInfo.Column>(7);
        _columnsSplits.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplits.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplits.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplits.put("startMovingMillis", new TableInfo.Column("startMovingMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplits.put("endMovingMillis", new TableInfo.Column("endMovingMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplits.put("strokes", new TableInfo.Column("strokes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplits.put("avgRateSpm", new TableInfo.Column("avgRateSpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSplits = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSplits.add(new TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSplits = new HashSet<TableInfo.Index>(1);
        _indicesSplits.add(new TableInfo.Index("index_splits_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
        final TableInfo _infoSplits = new TableInfo("splits", _columnsSplits, _foreignKeysSplits, _indicesSplits);
        final TableInfo _existingSplits = TableInfo.read(db, "splits");
        if (!_infoSplits.equals(_existingSplits)) {
          return new RoomOpenHelper.ValidationResult(false, "splits(se.selronex.takt.data.entities.SplitEntity).\n"
                  + " Expected:\n" + _infoSplits + "\n"
                  + " Found:\n" + _existingSplits);
        }
        final HashMap<String, TableInfo.Column> _columnsStrokes = new HashMap<String, TableInfo.Column>(11);
        _columnsStrokes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("timeMillis", new TableInfo.Column("timeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("rateSpm", new TableInfo.Column("rateSpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("driveDistanceM", new TableInfo.Column("driveDistanceM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("cumulativeDistanceM", new TableInfo.Column("cumulativeDistanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("pieceId", new TableInfo.Column("pieceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("blockId", new TableInfo.Column("blockId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("powerW", new TableInfo.Column("powerW", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("driveLengthM", new TableInfo.Column("driveLengthM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrokes.put("driveMillis", new TableInfo.Column("driveMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStrokes = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysStrokes.add(new TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesStrokes = new HashSet<TableInfo.Index>(1);
        _indicesStrokes.add(new TableInfo.Index("index_strokes_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
        final TableInfo _infoStrokes = new TableInfo("strokes", _columnsStrokes, _foreignKeysStrokes, _indicesStrokes);
        final TableInfo _existingStrokes = TableInfo.read(db, "strokes");
        if (!_infoStrokes.equals(_existingStrokes)) {
          return new RoomOpenHelper.ValidationResult(false, "strokes(se.selronex.takt.data.entities.StrokeEntity).\n"
                  + " Expected:\n" + _infoStrokes + "\n"
                  + " Found:\n" + _existingStrokes);
        }
        final HashMap<String, TableInfo.Column> _columnsTrackPoints = new HashMap<String, TableInfo.Column>(13);
        _columnsTrackPoints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("timeMillis", new TableInfo.Column("timeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("lon", new TableInfo.Column("lon", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("altitudeM", new TableInfo.Column("altitudeM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("speedMps", new TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("accuracyM", new TableInfo.Column("accuracyM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("distanceM", new TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("heartRate", new TableInfo.Column("heartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("rateSpm", new TableInfo.Column("rateSpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("pieceId", new TableInfo.Column("pieceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrackPoints.put("blockId", new TableInfo.Column("blockId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackPoints = new HashSet<TableInfo.ForeignKey>(3);
        _foreignKeysTrackPoints.add(new TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        _foreignKeysTrackPoints.add(new TableInfo.ForeignKey("pieces", "SET NULL", "NO ACTION", Arrays.asList("pieceId"), Arrays.asList("id")));
        _foreignKeysTrackPoints.add(new TableInfo.ForeignKey("blocks", "SET NULL", "NO ACTION", Arrays.asList("blockId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTrackPoints = new HashSet<TableInfo.Index>(3);
        _indicesTrackPoints.add(new TableInfo.Index("index_track_points_sessionId_timeMillis", false, Arrays.asList("sessionId", "timeMillis"), Arrays.asList("ASC", "ASC")));
        _indicesTrackPoints.add(new TableInfo.Index("index_track_points_pieceId", false, Arrays.asList("pieceId"), Arrays.asList("ASC")));
        _indicesTrackPoints.add(new TableInfo.Index("index_track_points_blockId", false, Arrays.asList("blockId"), Arrays.asList("ASC")));
        final TableInfo _infoTrackPoints = new TableInfo("track_points", _columnsTrackPoints, _foreignKeysTrackPoints, _indicesTrackPoints);
        final TableInfo _existingTrackPoints = TableInfo.read(db, "track_points");
        if (!_infoTrackPoints.equals(_existingTrackPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "track_points(se.selronex.takt.data.entities.TrackPointEntity).\n"
                  + " Expected:\n" + _infoTrackPoints + "\n"
                  + " Found:\n" + _existingTrackPoints);
        }
        final HashMap<String, TableInfo.Column> _columnsForceCurves = new HashMap<String, TableInfo.Column>(5);
        _columnsForceCurves.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForceCurves.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForceCurves.put("strokeId", new TableInfo.Column("strokeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForceCurves.put("samples", new TableInfo.Column("samples", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForceCurves.put("unit", new TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysForceCurves = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysForceCurves.add(new TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesForceCurves = new HashSet<TableInfo.Index>(1);
        _indicesForceCurves.add(new TableInfo.Index("index_force_curves_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
        final TableInfo _infoForceCurves = new TableInfo("force_curves", _columnsForceCurves, _foreignKeysForceCurves, _indicesForceCurves);
        final TableInfo _existingForceCurves = TableInfo.read(db, "force_curves");
        if (!_infoForceCurves.equals(_existingForceCurves)) {
          return new RoomOpenHelper.ValidationResult(false, "force_curves(se.selronex.takt.data.entities.ForceCurveEntity).\n"
                  + " Expected:\n" + _infoForceCurves + "\n"
                  + " Found:\n" + _existingForceCurves);
        }
        final HashMap<String, TableInfo.Column> _columnsWorkouts = new HashMap<String, TableInfo.Column>(5);
        _columnsWorkouts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("steps", new TableInfo.Column("steps", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("createdMillis", new TableInfo.Column("createdMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkouts.put("lastUsedMillis", new TableInfo.Column("lastUsedMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkouts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkouts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorkouts = new TableInfo("workouts", _columnsWorkouts, _foreignKeysWorkouts, _indicesWorkouts);
        final TableInfo _existingWorkouts = TableInfo.read(db, "workouts");
        if (!_infoWorkouts.equals(_existingWorkouts)) {
          return new RoomOpenHelper.ValidationResult(false, "workouts(se.selronex.takt.data.entities.WorkoutEntity).\n"
                  + " Expected:\n" + _infoWorkouts + "\n"
                  + " Found:\n" + _existingWorkouts);
        }
        final HashMap<String, TableInfo.Column> _columnsRaces = new HashMap<String, TableInfo.Column>(6);
        _columnsRaces.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("startMillis", new TableInfo.Column("startMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("goalType", new TableInfo.Column("goalType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("goalValue", new TableInfo.Column("goalValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("countdownSeconds", new TableInfo.Column("countdownSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("endMillis", new TableInfo.Column("endMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRaces = new TableInfo("races", _columnsRaces, _foreignKeysRaces, _indicesRaces);
        final TableInfo _existingRaces = TableInfo.read(db, "races");
        if (!_infoRaces.equals(_existingRaces)) {
          return new RoomOpenHelper.ValidationResult(false, "races(se.selronex.takt.data.entities.RaceEntity).\n"
                  + " Expected:\n" + _infoRaces + "\n"
                  + " Found:\n" + _existingRaces);
        }
        final HashMap<String, TableInfo.Column> _columnsRaceLanes = new HashMap<String, TableInfo.Column>(12);
        _columnsRaceLanes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("raceId", new TableInfo.Column("raceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("kind", new TableInfo.Column("kind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("finishMillis", new TableInfo.Column("finishMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("distanceM", new TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("avgPaceSec", new TableInfo.Column("avgPaceSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("avgRate", new TableInfo.Column("avgRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("strokes", new TableInfo.Column("strokes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaceLanes.put("falseStart", new TableInfo.Column("falseStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRaceLanes = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysRaceLanes.add(new TableInfo.ForeignKey("races", "CASCADE", "NO ACTION", Arrays.asList("raceId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesRaceLanes = new HashSet<TableInfo.Index>(1);
        _indicesRaceLanes.add(new TableInfo.Index("index_race_lanes_raceId", false, Arrays.asList("raceId"), Arrays.asList("ASC")));
        final TableInfo _infoRaceLanes = new TableInfo("race_lanes", _columnsRaceLanes, _foreignKeysRaceLanes, _indicesRaceLanes);
        final TableInfo _existingRaceLanes = TableInfo.read(db, "race_lanes");
        if (!_infoRaceLanes.equals(_existingRaceLanes)) {
          return new RoomOpenHelper.ValidationResult(false, "race_lanes(se.selronex.takt.data.entities.RaceLaneEntity).\n"
                  + " Expected:\n" + _infoRaceLanes + "\n"
                  + " Found:\n" + _existingRaceLanes);
        }
        final HashMap<String, TableInfo.Column> _columnsRacePoints = new HashMap<String, TableInfo.Column>(4);
        _columnsRacePoints.put("raceId", new TableInfo.Column("raceId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacePoints.put("laneId", new TableInfo.Column("laneId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacePoints.put("tMillis", new TableInfo.Column("tMillis", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacePoints.put("distanceM", new TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRacePoints = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysRacePoints.add(new TableInfo.ForeignKey("races", "CASCADE", "NO ACTION", Arrays.asList("raceId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesRacePoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRacePoints = new TableInfo("race_points", _columnsRacePoints, _foreignKeysRacePoints, _indicesRacePoints);
        final TableInfo _existingRacePoints = TableInfo.read(db, "race_points");
        if (!_infoRacePoints.equals(_existingRacePoints)) {
          return new RoomOpenHelper.ValidationResult(false, "race_points(se.selronex.takt.data.entities.RacePointEntity).\n"
                  + " Expected:\n" + _infoRacePoints + "\n"
                  + " Found:\n" + _existingRacePoints);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5525e171826a1ede499d38f36704a65e", "b30d70ced698b0a780a1f61a636d0fe8");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions","pieces","blocks","splits","strokes","track_points","force_curves","workouts","races","race_lanes","race_points");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `sessions`");
      _db.execSQL("DELETE FROM `pieces`");
      _db.execSQL("DELETE FROM `blocks`");
      _db.execSQL("DELETE FROM `splits`");
      _db.execSQL("DELETE FROM `strokes`");
      _db.execSQL("DELETE FROM `track_points`");
      _db.execSQL("DELETE FROM `force_curves`");
      _db.execSQL("DELETE FROM `workouts`");
      _db.execSQL("DELETE FROM `races`");
      _db.execSQL("DELETE FROM `race_lanes`");
      _db.execSQL("DELETE FROM `race_points`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SessionDao.class, SessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkoutDao.class, WorkoutDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ForceCurveDao.class, ForceCurveDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RaceDao.class, RaceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public SessionDao sessionDao() {
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SessionDao_Impl(this);
        }
        return _sessionDao;
      }
    }
  }

  @Override
  public WorkoutDao workoutDao() {
    if (_workoutDao != null) {
      return _workoutDao;
    } else {
      synchronized(this) {
        if(_workoutDao == null) {
          _workoutDao = new WorkoutDao_Impl(this);
        }
        return _workoutDao;
      }
    }
  }

  @Override
  public ForceCurveDao forceCurveDao() {
    if (_forceCurveDao != null) {
      return _forceCurveDao;
    } else {
      synchronized(this) {
        if(_forceCurveDao == null) {
          _forceCurveDao = new ForceCurveDao_Impl(this);
        }
        return _forceCurveDao;
      }
    }
  }

  @Override
  public RaceDao raceDao() {
    if (_raceDao != null) {
      return _raceDao;
    } else {
      synchronized(this) {
        if(_raceDao == null) {
          _raceDao = new RaceDao_Impl(this);
        }
        return _raceDao;
      }
    }
  }
}
