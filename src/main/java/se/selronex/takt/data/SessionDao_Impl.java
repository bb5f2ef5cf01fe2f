package se.selronex.takt.data;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Double;
import java.lang.Exception;
import java.lang.Float;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.annotation.processing.Generated;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;
import se.selronex.takt.core.SessionSource;
import se.selronex.takt.core.erg.ErgKind;
import se.selronex.takt.data.entities.BlockEntity;
import se.selronex.takt.data.entities.PieceEntity;
import se.selronex.takt.data.entities.SessionEntity;
import se.selronex.takt.data.entities.SplitEntity;
import se.selronex.takt.data.entities.StrokeEntity;
import se.selronex.takt.data.entities.TrackPointEntity;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class SessionDao_Impl implements SessionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SessionEntity> __insertionAdapterOfSessionEntity;

  private final Converters __converters = new Converters();

  private final EntityInsertionAdapter<PieceEntity> __insertionAdapterOfPieceEntity;

  private final EntityInsertionAdapter<SplitEntity> __insertionAdapterOfSplitEntity;

  private final EntityInsertionAdapter<StrokeEntity> __insertionAdapterOfStrokeEntity;

  private final EntityInsertionAdapter<TrackPointEntity> __insertionAdapterOfTrackPointEntity;

  private final EntityInsertionAdapter<BlockEntity> __insertionAdapterOfBlockEntity;

  private final EntityDeletionOrUpdateAdapter<SessionEntity> __updateAdapterOfSessionEntity;

  private final EntityDeletionOrUpdateAdapter<PieceEntity> __updateAdapterOfPieceEntity;

  private final EntityDeletionOrUpdateAdapter<BlockEntity> __updateAdapterOfBlockEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBoatAndNotes;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStrokePower;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSession;

  private final SharedSQLiteStatement __preparedStmtOfMarkStravaUploaded;

  public SessionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSessionEntity = new EntityInsertionAdapter<SessionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `sessions` (`id`,`startMillis`,`endMillis`,`state`,`distanceM`,`movingMillis`,`strokes`,`avgRateSpm`,`avgSplitSec`,`avgHeartRate`,`maxHeartRate`,`notes`,`elapsedMillis`,`boat`,`source`,`ergSerial`,`dragFactor`,`ergKind`,`stravaUploaded`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SessionEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStartMillis());
        if (entity.getEndMillis() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getEndMillis());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getState());
        }
        statement.bindDouble(5, entity.getDistanceM());
        statement.bindLong(6, entity.getMovingMillis());
        statement.bindLong(7, entity.getStrokes());
        if (entity.getAvgRateSpm() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getAvgRateSpm());
        }
        if (entity.getAvgSplitSec() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getAvgSplitSec());
        }
        if (entity.getAvgHeartRate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getAvgHeartRate());
        }
        if (entity.getMaxHeartRate() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getMaxHeartRate());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getNotes());
        }
        statement.bindLong(13, entity.getElapsedMillis());
        if (entity.getBoat() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getBoat());
        }
        final String _tmp = __converters.sourceToName(entity.getSource());
        if (_tmp == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp);
        }
        if (entity.getErgSerial() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getErgSerial());
        }
        if (entity.getDragFactor() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getDragFactor());
        }
        final String _tmp_1 = __converters.ergKindToName(entity.getErgKind());
        if (_tmp_1 == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _tmp_1);
        }
        final int _tmp_2 = entity.getStravaUploaded() ? 1 : 0;
        statement.bindLong(19, _tmp_2);
      }
    };
    this.__insertionAdapterOfPieceEntity = new EntityInsertionAdapter<PieceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `pieces` (`id`,`sessionId`,`index`,`spec`,`startMillis`,`endMillis`,`distanceM`,`movingMillis`,`strokes`,`avgRateSpm`,`avgSplitSec`,`abandoned`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PieceEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSessionId());
        statement.bindLong(3, entity.getIndex());
        if (entity.getSpec() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSpec());
        }
        statement.bindLong(5, entity.getStartMillis());
        if (entity.getEndMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getEndMillis());
        }
        statement.bindDouble(7, entity.getDistanceM());
        statement.bindLong(8, entity.getMovingMillis());
        statement.bindLong(9, entity.getStrokes());
        if (entity.getAvgRateSpm() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getAvgRateSpm());
        }
        if (entity.getAvgSplitSec() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAvgSplitSec());
        }
        final int _tmp = entity.getAbandoned() ? 1 : 0;
        statement.bindLong(12, _tmp);
      }
    };
    this.__insertionAdapterOfSplitEntity = new EntityInsertionAdapter<SplitEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `splits` (`id`,`sessionId`,`index`,`startMovingMillis`,`endMovingMillis`,`strokes`,`avgRateSpm`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SplitEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSessionId());
        statement.bindLong(3, entity.getIndex());
        statement.bindLong(4, entity.getStartMovingMillis());
        statement.bindLong(5, entity.getEndMovingMillis());
        statement.bindLong(6, entity.getStrokes());
        if (entity.getAvgRateSpm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getAvgRateSpm());
        }
      }
    };
    this.__insertionAdapterOfStrokeEntity = new EntityInsertionAdapter<StrokeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `strokes` (`id`,`sessionId`,`timeMillis`,`rateSpm`,`driveDistanceM`,`cumulativeDistanceM`,`pieceId`,`blockId`,`powerW`,`driveLengthM`,`driveMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StrokeEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSessionId());
        statement.bindLong(3, entity.getTimeMillis());
        if (entity.getRateSpm() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getRateSpm());
        }
        if (entity.getDriveDistanceM() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getDriveDistanceM());
        }
        statement.bindDouble(6, entity.getCumulativeDistanceM());
        if (entity.getPieceId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPieceId());
        }
        if (entity.getBlockId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getBlockId());
        }
        if (entity.getPowerW() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getPowerW());
        }
        if (entity.getDriveLengthM() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getDriveLengthM());
        }
        if (entity.getDriveMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDriveMillis());
        }
      }
    };
    this.__insertionAdapterOfTrackPointEntity = new EntityInsertionAdapter<TrackPointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `track_points` (`id`,`sessionId`,`timeMillis`,`lat`,`lon`,`altitudeM`,`speedMps`,`accuracyM`,`distanceM`,`heartRate`,`rateSpm`,`pieceId`,`blockId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TrackPointEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSessionId());
        statement.bindLong(3, entity.getTimeMillis());
        if (entity.getLat() == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.getLat());
        }
        if (entity.getLon() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getLon());
        }
        if (entity.getAltitudeM() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getAltitudeM());
        }
        if (entity.getSpeedMps() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getSpeedMps());
        }
        statement.bindDouble(8, entity.getAccuracyM());
        statement.bindDouble(9, entity.getDistanceM());
        if (entity.getHeartRate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getHeartRate());
        }
        if (entity.getRateSpm() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getRateSpm());
        }
        if (entity.getPieceId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getPieceId());
        }
        if (entity.getBlockId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getBlockId());
        }
      }
    };
    this.__insertionAdapterOfBlockEntity = new EntityInsertionAdapter<BlockEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `blocks` (`id`,`pieceId`,`index`,`work`,`startMillis`,`endMillis`,`distanceM`,`movingMillis`,`strokes`,`avgRateSpm`,`avgSplitSec`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BlockEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getPieceId());
        statement.bindLong(3, entity.getIndex());
        final int _tmp = entity.getWork() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getStartMillis());
        if (entity.getEndMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getEndMillis());
        }
        statement.bindDouble(7, entity.getDistanceM());
        statement.bindLong(8, entity.getMovingMillis());
        statement.bindLong(9, entity.getStrokes());
        if (entity.getAvgRateSpm() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getAvgRateSpm());
        }
        if (entity.getAvgSplitSec() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAvgSplitSec());
        }
      }
    };
    this.__updateAdapterOfSessionEntity = new EntityDeletionOrUpdateAdapter<SessionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `sessions` SET `id` = ?,`startMillis` = ?,`endMillis` = ?,`state` = ?,`distanceM` = ?,`movingMillis` = ?,`strokes` = ?,`avgRateSpm` = ?,`avgSplitSec` = ?,`avgHeartRate` = ?,`maxHeartRate` = ?,`notes` = ?,`elapsedMillis` = ?,`boat` = ?,`source` = ?,`ergSerial` = ?,`dragFactor` = ?,`ergKind` = ?,`stravaUploaded` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SessionEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStartMillis());
        if (entity.getEndMillis() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getEndMillis());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getState());
        }
        statement.bindDouble(5, entity.getDistanceM());
        statement.bindLong(6, entity.getMovingMillis());
        statement.bindLong(7, entity.getStrokes());
        if (entity.getAvgRateSpm() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getAvgRateSpm());
        }
        if (entity.getAvgSplitSec() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getAvgSplitSec());
        }
        if (entity.getAvgHeartRate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getAvgHeartRate());
        }
        if (entity.getMaxHeartRate() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getMaxHeartRate());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getNotes());
        }
        statement.bindLong(13, entity.getElapsedMillis());
        if (entity.getBoat() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getBoat());
        }
        final String _tmp = __converters.sourceToName(entity.getSource());
        if (_tmp == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp);
        }
        if (entity.getErgSerial() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getErgSerial());
        }
        if (entity.getDragFactor() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getDragFactor());
        }
        final String _tmp_1 = __converters.ergKindToName(entity.getErgKind());
        if (_tmp_1 == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _tmp_1);
        }
        final int _tmp_2 = entity.getStravaUploaded() ? 1 : 0;
        statement.bindLong(19, _tmp_2);
        statement.bindLong(20, entity.getId());
      }
    };
    this.__updateAdapterOfPieceEntity = new EntityDeletionOrUpdateAdapter<PieceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `pieces` SET `id` = ?,`sessionId` = ?,`index` = ?,`spec` = ?,`startMillis` = ?,`endMillis` = ?,`distanceM` = ?,`movingMillis` = ?,`strokes` = ?,`avgRateSpm` = ?,`avgSplitSec` = ?,`abandoned` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PieceEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSessionId());
        statement.bindLong(3, entity.getIndex());
        if (entity.getSpec() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSpec());
        }
        statement.bindLong(5, entity.getStartMillis());
        if (entity.getEndMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getEndMillis());
        }
        statement.bindDouble(7, entity.getDistanceM());
        statement.bindLong(8, entity.getMovingMillis());
        statement.bindLong(9, entity.getStrokes());
        if (entity.getAvgRateSpm() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getAvgRateSpm());
        }
        if (entity.getAvgSplitSec() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAvgSplitSec());
        }
        final int _tmp = entity.getAbandoned() ? 1 : 0;
        statement.bindLong(12, _tmp);
        statement.bindLong(13, entity.getId());
      }
    };
    this.__updateAdapterOfBlockEntity = new EntityDeletionOrUpdateAdapter<BlockEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `blocks` SET `id` = ?,`pieceId` = ?,`index` = ?,`work` = ?,`startMillis` = ?,`endMillis` = ?,`distanceM` = ?,`movingMillis` = ?,`strokes` = ?,`avgRateSpm` = ?,`avgSplitSec` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BlockEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getPieceId());
        statement.bindLong(3, entity.getIndex());
        final int _tmp = entity.getWork() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getStartMillis());
        if (entity.getEndMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getEndMillis());
        }
        statement.bindDouble(7, entity.getDistanceM());
        statement.bindLong(8, entity.getMovingMillis());
        statement.bindLong(9, entity.getStrokes());
        if (entity.getAvgRateSpm() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getAvgRateSpm());
        }
        if (entity.getAvgSplitSec() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAvgSplitSec());
        }
        statement.bindLong(12, entity.getId());
      }
    };
    this.__preparedStmtOfUpdateBoatAndNotes = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE sessions SET boat = ?, notes = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStrokePower = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE strokes SET powerW = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sessions WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkStravaUploaded = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE sessions SET stravaUploaded = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertSession(final SessionEntity session,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfSessionEntity.insertAndReturnId(session);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertPiece(final PieceEntity piece, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfPieceEntity.insertAndReturnId(piece);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertSplit(final SplitEntity split, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfSplitEntity.insertAndReturnId(split);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertStroke(final StrokeEntity stroke,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfStrokeEntity.insertAndReturnId(stroke);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTrackPoint(final TrackPointEntity point,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfTrackPointEntity.insertAndReturnId(point);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertBlock(final BlockEntity block, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfBlockEntity.insertAndReturnId(block);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateSession(final SessionEntity session,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfSessionEntity.handle(session);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updatePiece(final PieceEntity piece, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfPieceEntity.handle(piece);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateBlock(final BlockEntity block, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfBlockEntity.handle(block);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateBoatAndNotes(final long id, final String boat, final String notes,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBoatAndNotes.acquire();
        int _argIndex = 1;
        if (boat == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, boat);
        }
        _argIndex = 2;
        if (notes == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, notes);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateBoatAndNotes.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateStrokePower(final long id, final int powerW,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStrokePower.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, powerW);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateStrokePower.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSession(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSession.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSession.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markStravaUploaded(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkStravaUploaded.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkStravaUploaded.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<SessionEntity>> observeSessions() {
    final String _sql = "SELECT * FROM sessions ORDER BY startMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sessions"}, new Callable<List<SessionEntity>>() {
      @Override
      @NonNull
      public List<SessionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _cursorIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "movingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final int _cursorIndexOfAvgSplitSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSplitSec");
          final int _cursorIndexOfAvgHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHeartRate");
          final int _cursorIndexOfMaxHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHeartRate");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfElapsedMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMillis");
          final int _cursorIndexOfBoat = CursorUtil.getColumnIndexOrThrow(_cursor, "boat");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfErgSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "ergSerial");
          final int _cursorIndexOfDragFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "dragFactor");
          final int _cursorIndexOfErgKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ergKind");
          final int _cursorIndexOfStravaUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "stravaUploaded");
          final List<SessionEntity> _result = new ArrayList<SessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SessionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_cursorIndexOfStartMillis);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_cursorIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_cursorIndexOfEndMillis);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final long _tmpMovingMillis;
            _tmpMovingMillis = _cursor.getLong(_cursorIndexOfMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            final Double _tmpAvgSplitSec;
            if (_cursor.isNull(_cursorIndexOfAvgSplitSec)) {
              _tmpAvgSplitSec = null;
            } else {
              _tmpAvgSplitSec = _cursor.getDouble(_cursorIndexOfAvgSplitSec);
            }
            final Integer _tmpAvgHeartRate;
            if (_cursor.isNull(_cursorIndexOfAvgHeartRate)) {
              _tmpAvgHeartRate = null;
            } else {
              _tmpAvgHeartRate = _cursor.getInt(_cursorIndexOfAvgHeartRate);
            }
            final Integer _tmpMaxHeartRate;
            if (_cursor.isNull(_cursorIndexOfMaxHeartRate)) {
              _tmpMaxHeartRate = null;
            } else {
              _tmpMaxHeartRate = _cursor.getInt(_cursorIndexOfMaxHeartRate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final long _tmpElapsedMillis;
            _tmpElapsedMillis = _cursor.getLong(_cursorIndexOfElapsedMillis);
            final String _tmpBoat;
            if (_cursor.isNull(_cursorIndexOfBoat)) {
              _tmpBoat = null;
            } else {
              _tmpBoat = _cursor.getString(_cursorIndexOfBoat);
            }
            final SessionSource _tmpSource;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSource);
            }
            _tmpSource = __converters.nameToSource(_tmp);
            final String _tmpErgSerial;
            if (_cursor.isNull(_cursorIndexOfErgSerial)) {
              _tmpErgSerial = null;
            } else {
              _tmpErgSerial = _cursor.getString(_cursorIndexOfErgSerial);
            }
            final Integer _tmpDragFactor;
            if (_cursor.isNull(_cursorIndexOfDragFactor)) {
              _tmpDragFactor = null;
            } else {
              _tmpDragFactor = _cursor.getInt(_cursorIndexOfDragFactor);
            }
            final ErgKind _tmpErgKind;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfErgKind)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfErgKind);
            }
            _tmpErgKind = __converters.nameToErgKind(_tmp_1);
            final boolean _tmpStravaUploaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfStravaUploaded);
            _tmpStravaUploaded = _tmp_2 != 0;
            _item = new SessionEntity(_tmpId,_tmpStartMillis,_tmpEndMillis,_tmpState,_tmpDistanceM,_tmpMovingMillis,_tmpStrokes,_tmpAvgRateSpm,_tmpAvgSplitSec,_tmpAvgHeartRate,_tmpMaxHeartRate,_tmpNotes,_tmpElapsedMillis,_tmpBoat,_tmpSource,_tmpErgSerial,_tmpDragFactor,_tmpErgKind,_tmpStravaUploaded);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<SessionEntity>> observeStoppedSessions() {
    final String _sql = "SELECT * FROM sessions WHERE state = 'stopped' ORDER BY startMillis DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sessions"}, new Callable<List<SessionEntity>>() {
      @Override
      @NonNull
      public List<SessionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _cursorIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "movingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final int _cursorIndexOfAvgSplitSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSplitSec");
          final int _cursorIndexOfAvgHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHeartRate");
          final int _cursorIndexOfMaxHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHeartRate");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfElapsedMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMillis");
          final int _cursorIndexOfBoat = CursorUtil.getColumnIndexOrThrow(_cursor, "boat");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfErgSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "ergSerial");
          final int _cursorIndexOfDragFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "dragFactor");
          final int _cursorIndexOfErgKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ergKind");
          final int _cursorIndexOfStravaUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "stravaUploaded");
          final List<SessionEntity> _result = new ArrayList<SessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SessionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_cursorIndexOfStartMillis);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_cursorIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_cursorIndexOfEndMillis);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final long _tmpMovingMillis;
            _tmpMovingMillis = _cursor.getLong(_cursorIndexOfMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            final Double _tmpAvgSplitSec;
            if (_cursor.isNull(_cursorIndexOfAvgSplitSec)) {
              _tmpAvgSplitSec = null;
            } else {
              _tmpAvgSplitSec = _cursor.getDouble(_cursorIndexOfAvgSplitSec);
            }
            final Integer _tmpAvgHeartRate;
            if (_cursor.isNull(_cursorIndexOfAvgHeartRate)) {
              _tmpAvgHeartRate = null;
            } else {
              _tmpAvgHeartRate = _cursor.getInt(_cursorIndexOfAvgHeartRate);
            }
            final Integer _tmpMaxHeartRate;
            if (_cursor.isNull(_cursorIndexOfMaxHeartRate)) {
              _tmpMaxHeartRate = null;
            } else {
              _tmpMaxHeartRate = _cursor.getInt(_cursorIndexOfMaxHeartRate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final long _tmpElapsedMillis;
            _tmpElapsedMillis = _cursor.getLong(_cursorIndexOfElapsedMillis);
            final String _tmpBoat;
            if (_cursor.isNull(_cursorIndexOfBoat)) {
              _tmpBoat = null;
            } else {
              _tmpBoat = _cursor.getString(_cursorIndexOfBoat);
            }
            final SessionSource _tmpSource;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSource);
            }
            _tmpSource = __converters.nameToSource(_tmp);
            final String _tmpErgSerial;
            if (_cursor.isNull(_cursorIndexOfErgSerial)) {
              _tmpErgSerial = null;
            } else {
              _tmpErgSerial = _cursor.getString(_cursorIndexOfErgSerial);
            }
            final Integer _tmpDragFactor;
            if (_cursor.isNull(_cursorIndexOfDragFactor)) {
              _tmpDragFactor = null;
            } else {
              _tmpDragFactor = _cursor.getInt(_cursorIndexOfDragFactor);
            }
            final ErgKind _tmpErgKind;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfErgKind)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfErgKind);
            }
            _tmpErgKind = __converters.nameToErgKind(_tmp_1);
            final boolean _tmpStravaUploaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfStravaUploaded);
            _tmpStravaUploaded = _tmp_2 != 0;
            _item = new SessionEntity(_tmpId,_tmpStartMillis,_tmpEndMillis,_tmpState,_tmpDistanceM,_tmpMovingMillis,_tmpStrokes,_tmpAvgRateSpm,_tmpAvgSplitSec,_tmpAvgHeartRate,_tmpMaxHeartRate,_tmpNotes,_tmpElapsedMillis,_tmpBoat,_tmpSource,_tmpErgSerial,_tmpDragFactor,_tmpErgKind,_tmpStravaUploaded);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<SessionEntity> observeSession(final long id) {
    final String _sql = "SELECT * FROM sessions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sessions"}, new Callable<SessionEntity>() {
      @Override
      @Nullable
      public SessionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _cursorIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "movingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final int _cursorIndexOfAvgSplitSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSplitSec");
          final int _cursorIndexOfAvgHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHeartRate");
          final int _cursorIndexOfMaxHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHeartRate");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfElapsedMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMillis");
          final int _cursorIndexOfBoat = CursorUtil.getColumnIndexOrThrow(_cursor, "boat");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfErgSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "ergSerial");
          final int _cursorIndexOfDragFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "dragFactor");
          final int _cursorIndexOfErgKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ergKind");
          final int _cursorIndexOfStravaUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "stravaUploaded");
          final SessionEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_cursorIndexOfStartMillis);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_cursorIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_cursorIndexOfEndMillis);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final long _tmpMovingMillis;
            _tmpMovingMillis = _cursor.getLong(_cursorIndexOfMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            final Double _tmpAvgSplitSec;
            if (_cursor.isNull(_cursorIndexOfAvgSplitSec)) {
              _tmpAvgSplitSec = null;
            } else {
              _tmpAvgSplitSec = _cursor.getDouble(_cursorIndexOfAvgSplitSec);
            }
            final Integer _tmpAvgHeartRate;
            if (_cursor.isNull(_cursorIndexOfAvgHeartRate)) {
              _tmpAvgHeartRate = null;
            } else {
              _tmpAvgHeartRate = _cursor.getInt(_cursorIndexOfAvgHeartRate);
            }
            final Integer _tmpMaxHeartRate;
            if (_cursor.isNull(_cursorIndexOfMaxHeartRate)) {
              _tmpMaxHeartRate = null;
            } else {
              _tmpMaxHeartRate = _cursor.getInt(_cursorIndexOfMaxHeartRate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final long _tmpElapsedMillis;
            _tmpElapsedMillis = _cursor.getLong(_cursorIndexOfElapsedMillis);
            final String _tmpBoat;
            if (_cursor.isNull(_cursorIndexOfBoat)) {
              _tmpBoat = null;
            } else {
              _tmpBoat = _cursor.getString(_cursorIndexOfBoat);
            }
            final SessionSource _tmpSource;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSource);
            }
            _tmpSource = __converters.nameToSource(_tmp);
            final String _tmpErgSerial;
            if (_cursor.isNull(_cursorIndexOfErgSerial)) {
              _tmpErgSerial = null;
            } else {
              _tmpErgSerial = _cursor.getString(_cursorIndexOfErgSerial);
            }
            final Integer _tmpDragFactor;
            if (_cursor.isNull(_cursorIndexOfDragFactor)) {
              _tmpDragFactor = null;
            } else {
              _tmpDragFactor = _cursor.getInt(_cursorIndexOfDragFactor);
            }
            final ErgKind _tmpErgKind;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfErgKind)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfErgKind);
            }
            _tmpErgKind = __converters.nameToErgKind(_tmp_1);
            final boolean _tmpStravaUploaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfStravaUploaded);
            _tmpStravaUploaded = _tmp_2 != 0;
            _result = new SessionEntity(_tmpId,_tmpStartMillis,_tmpEndMillis,_tmpState,_tmpDistanceM,_tmpMovingMillis,_tmpStrokes,_tmpAvgRateSpm,_tmpAvgSplitSec,_tmpAvgHeartRate,_tmpMaxHeartRate,_tmpNotes,_tmpElapsedMillis,_tmpBoat,_tmpSource,_tmpErgSerial,_tmpDragFactor,_tmpErgKind,_tmpStravaUploaded);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object session(final long id, final Continuation<? super SessionEntity> $completion) {
    final String _sql = "SELECT * FROM sessions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SessionEntity>() {
      @Override
      @Nullable
      public SessionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _cursorIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "movingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final int _cursorIndexOfAvgSplitSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSplitSec");
          final int _cursorIndexOfAvgHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHeartRate");
          final int _cursorIndexOfMaxHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHeartRate");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfElapsedMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMillis");
          final int _cursorIndexOfBoat = CursorUtil.getColumnIndexOrThrow(_cursor, "boat");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfErgSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "ergSerial");
          final int _cursorIndexOfDragFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "dragFactor");
          final int _cursorIndexOfErgKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ergKind");
          final int _cursorIndexOfStravaUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "stravaUploaded");
          final SessionEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_cursorIndexOfStartMillis);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_cursorIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_cursorIndexOfEndMillis);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final long _tmpMovingMillis;
            _tmpMovingMillis = _cursor.getLong(_cursorIndexOfMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            final Double _tmpAvgSplitSec;
            if (_cursor.isNull(_cursorIndexOfAvgSplitSec)) {
              _tmpAvgSplitSec = null;
            } else {
              _tmpAvgSplitSec = _cursor.getDouble(_cursorIndexOfAvgSplitSec);
            }
            final Integer _tmpAvgHeartRate;
            if (_cursor.isNull(_cursorIndexOfAvgHeartRate)) {
              _tmpAvgHeartRate = null;
            } else {
              _tmpAvgHeartRate = _cursor.getInt(_cursorIndexOfAvgHeartRate);
            }
            final Integer _tmpMaxHeartRate;
            if (_cursor.isNull(_cursorIndexOfMaxHeartRate)) {
              _tmpMaxHeartRate = null;
            } else {
              _tmpMaxHeartRate = _cursor.getInt(_cursorIndexOfMaxHeartRate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final long _tmpElapsedMillis;
            _tmpElapsedMillis = _cursor.getLong(_cursorIndexOfElapsedMillis);
            final String _tmpBoat;
            if (_cursor.isNull(_cursorIndexOfBoat)) {
              _tmpBoat = null;
            } else {
              _tmpBoat = _cursor.getString(_cursorIndexOfBoat);
            }
            final SessionSource _tmpSource;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSource);
            }
            _tmpSource = __converters.nameToSource(_tmp);
            final String _tmpErgSerial;
            if (_cursor.isNull(_cursorIndexOfErgSerial)) {
              _tmpErgSerial = null;
            } else {
              _tmpErgSerial = _cursor.getString(_cursorIndexOfErgSerial);
            }
            final Integer _tmpDragFactor;
            if (_cursor.isNull(_cursorIndexOfDragFactor)) {
              _tmpDragFactor = null;
            } else {
              _tmpDragFactor = _cursor.getInt(_cursorIndexOfDragFactor);
            }
            final ErgKind _tmpErgKind;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfErgKind)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfErgKind);
            }
            _tmpErgKind = __converters.nameToErgKind(_tmp_1);
            final boolean _tmpStravaUploaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfStravaUploaded);
            _tmpStravaUploaded = _tmp_2 != 0;
            _result = new SessionEntity(_tmpId,_tmpStartMillis,_tmpEndMillis,_tmpState,_tmpDistanceM,_tmpMovingMillis,_tmpStrokes,_tmpAvgRateSpm,_tmpAvgSplitSec,_tmpAvgHeartRate,_tmpMaxHeartRate,_tmpNotes,_tmpElapsedMillis,_tmpBoat,_tmpSource,_tmpErgSerial,_tmpDragFactor,_tmpErgKind,_tmpStravaUploaded);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object recordingSessions(final Continuation<? super List<SessionEntity>> $completion) {
    final String _sql = "SELECT * FROM sessions WHERE state = 'recording'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SessionEntity>>() {
      @Override
      @NonNull
      public List<SessionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _cursorIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "movingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final int _cursorIndexOfAvgSplitSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSplitSec");
          final int _cursorIndexOfAvgHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "avgHeartRate");
          final int _cursorIndexOfMaxHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHeartRate");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfElapsedMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMillis");
          final int _cursorIndexOfBoat = CursorUtil.getColumnIndexOrThrow(_cursor, "boat");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfErgSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "ergSerial");
          final int _cursorIndexOfDragFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "dragFactor");
          final int _cursorIndexOfErgKind = CursorUtil.getColumnIndexOrThrow(_cursor, "ergKind");
          final int _cursorIndexOfStravaUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "stravaUploaded");
          final List<SessionEntity> _result = new ArrayList<SessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SessionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_cursorIndexOfStartMillis);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_cursorIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_cursorIndexOfEndMillis);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final long _tmpMovingMillis;
            _tmpMovingMillis = _cursor.getLong(_cursorIndexOfMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            final Double _tmpAvgSplitSec;
            if (_cursor.isNull(_cursorIndexOfAvgSplitSec)) {
              _tmpAvgSplitSec = null;
            } else {
              _tmpAvgSplitSec = _cursor.getDouble(_cursorIndexOfAvgSplitSec);
            }
            final Integer _tmpAvgHeartRate;
            if (_cursor.isNull(_cursorIndexOfAvgHeartRate)) {
              _tmpAvgHeartRate = null;
            } else {
              _tmpAvgHeartRate = _cursor.getInt(_cursorIndexOfAvgHeartRate);
            }
            final Integer _tmpMaxHeartRate;
            if (_cursor.isNull(_cursorIndexOfMaxHeartRate)) {
              _tmpMaxHeartRate = null;
            } else {
              _tmpMaxHeartRate = _cursor.getInt(_cursorIndexOfMaxHeartRate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final long _tmpElapsedMillis;
            _tmpElapsedMillis = _cursor.getLong(_cursorIndexOfElapsedMillis);
            final String _tmpBoat;
            if (_cursor.isNull(_cursorIndexOfBoat)) {
              _tmpBoat = null;
            } else {
              _tmpBoat = _cursor.getString(_cursorIndexOfBoat);
            }
            final SessionSource _tmpSource;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSource);
            }
            _tmpSource = __converters.nameToSource(_tmp);
            final String _tmpErgSerial;
            if (_cursor.isNull(_cursorIndexOfErgSerial)) {
              _tmpErgSerial = null;
            } else {
              _tmpErgSerial = _cursor.getString(_cursorIndexOfErgSerial);
            }
            final Integer _tmpDragFactor;
            if (_cursor.isNull(_cursorIndexOfDragFactor)) {
              _tmpDragFactor = null;
            } else {
              _tmpDragFactor = _cursor.getInt(_cursorIndexOfDragFactor);
            }
            final ErgKind _tmpErgKind;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfErgKind)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfErgKind);
            }
            _tmpErgKind = __converters.nameToErgKind(_tmp_1);
            final boolean _tmpStravaUploaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfStravaUploaded);
            _tmpStravaUploaded = _tmp_2 != 0;
            _item = new SessionEntity(_tmpId,_tmpStartMillis,_tmpEndMillis,_tmpState,_tmpDistanceM,_tmpMovingMillis,_tmpStrokes,_tmpAvgRateSpm,_tmpAvgSplitSec,_tmpAvgHeartRate,_tmpMaxHeartRate,_tmpNotes,_tmpElapsedMillis,_tmpBoat,_tmpSource,_tmpErgSerial,_tmpDragFactor,_tmpErgKind,_tmpStravaUploaded);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object pieces(final long sessionId,
      final Continuation<? super List<PieceEntity>> $completion) {
    final String _sql = "SELECT * FROM pieces WHERE sessionId = ? ORDER BY `index`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PieceEntity>>() {
      @Override
      @NonNull
      public List<PieceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
          final int _cursorIndexOfSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "spec");
          final int _cursorIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _cursorIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "movingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final int _cursorIndexOfAvgSplitSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSplitSec");
          final int _cursorIndexOfAbandoned = CursorUtil.getColumnIndexOrThrow(_cursor, "abandoned");
          final List<PieceEntity> _result = new ArrayList<PieceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PieceEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpSessionId;
            _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            final String _tmpSpec;
            if (_cursor.isNull(_cursorIndexOfSpec)) {
              _tmpSpec = null;
            } else {
              _tmpSpec = _cursor.getString(_cursorIndexOfSpec);
            }
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_cursorIndexOfStartMillis);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_cursorIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_cursorIndexOfEndMillis);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final long _tmpMovingMillis;
            _tmpMovingMillis = _cursor.getLong(_cursorIndexOfMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            final Double _tmpAvgSplitSec;
            if (_cursor.isNull(_cursorIndexOfAvgSplitSec)) {
              _tmpAvgSplitSec = null;
            } else {
              _tmpAvgSplitSec = _cursor.getDouble(_cursorIndexOfAvgSplitSec);
            }
            final boolean _tmpAbandoned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAbandoned);
            _tmpAbandoned = _tmp != 0;
            _item = new PieceEntity(_tmpId,_tmpSessionId,_tmpIndex,_tmpSpec,_tmpStartMillis,_tmpEndMillis,_tmpDistanceM,_tmpMovingMillis,_tmpStrokes,_tmpAvgRateSpm,_tmpAvgSplitSec,_tmpAbandoned);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object splits(final long sessionId,
      final Continuation<? super List<SplitEntity>> $completion) {
    final String _sql = "SELECT * FROM splits WHERE sessionId = ? ORDER BY `index`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SplitEntity>>() {
      @Override
      @NonNull
      public List<SplitEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
          final int _cursorIndexOfStartMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMovingMillis");
          final int _cursorIndexOfEndMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMovingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final List<SplitEntity> _result = new ArrayList<SplitEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SplitEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpSessionId;
            _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            final long _tmpStartMovingMillis;
            _tmpStartMovingMillis = _cursor.getLong(_cursorIndexOfStartMovingMillis);
            final long _tmpEndMovingMillis;
            _tmpEndMovingMillis = _cursor.getLong(_cursorIndexOfEndMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            _item = new SplitEntity(_tmpId,_tmpSessionId,_tmpIndex,_tmpStartMovingMillis,_tmpEndMovingMillis,_tmpStrokes,_tmpAvgRateSpm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object strokes(final long sessionId,
      final Continuation<? super List<StrokeEntity>> $completion) {
    final String _sql = "SELECT * FROM strokes WHERE sessionId = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StrokeEntity>>() {
      @Override
      @NonNull
      public List<StrokeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
          final int _cursorIndexOfRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "rateSpm");
          final int _cursorIndexOfDriveDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "driveDistanceM");
          final int _cursorIndexOfCumulativeDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulativeDistanceM");
          final int _cursorIndexOfPieceId = CursorUtil.getColumnIndexOrThrow(_cursor, "pieceId");
          final int _cursorIndexOfBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "blockId");
          final int _cursorIndexOfPowerW = CursorUtil.getColumnIndexOrThrow(_cursor, "powerW");
          final int _cursorIndexOfDriveLengthM = CursorUtil.getColumnIndexOrThrow(_cursor, "driveLengthM");
          final int _cursorIndexOfDriveMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "driveMillis");
          final List<StrokeEntity> _result = new ArrayList<StrokeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StrokeEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpSessionId;
            _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
            final long _tmpTimeMillis;
            _tmpTimeMillis = _cursor.getLong(_cursorIndexOfTimeMillis);
            final Integer _tmpRateSpm;
            if (_cursor.isNull(_cursorIndexOfRateSpm)) {
              _tmpRateSpm = null;
            } else {
              _tmpRateSpm = _cursor.getInt(_cursorIndexOfRateSpm);
            }
            final Double _tmpDriveDistanceM;
            if (_cursor.isNull(_cursorIndexOfDriveDistanceM)) {
              _tmpDriveDistanceM = null;
            } else {
              _tmpDriveDistanceM = _cursor.getDouble(_cursorIndexOfDriveDistanceM);
            }
            final double _tmpCumulativeDistanceM;
            _tmpCumulativeDistanceM = _cursor.getDouble(_cursorIndexOfCumulativeDistanceM);
            final Long _tmpPieceId;
            if (_cursor.isNull(_cursorIndexOfPieceId)) {
              _tmpPieceId = null;
            } else {
              _tmpPieceId = _cursor.getLong(_cursorIndexOfPieceId);
            }
            final Long _tmpBlockId;
            if (_cursor.isNull(_cursorIndexOfBlockId)) {
              _tmpBlockId = null;
            } else {
              _tmpBlockId = _cursor.getLong(_cursorIndexOfBlockId);
            }
            final Integer _tmpPowerW;
            if (_cursor.isNull(_cursorIndexOfPowerW)) {
              _tmpPowerW = null;
            } else {
              _tmpPowerW = _cursor.getInt(_cursorIndexOfPowerW);
            }
            final Float _tmpDriveLengthM;
            if (_cursor.isNull(_cursorIndexOfDriveLengthM)) {
              _tmpDriveLengthM = null;
            } else {
              _tmpDriveLengthM = _cursor.getFloat(_cursorIndexOfDriveLengthM);
            }
            final Integer _tmpDriveMillis;
            if (_cursor.isNull(_cursorIndexOfDriveMillis)) {
              _tmpDriveMillis = null;
            } else {
              _tmpDriveMillis = _cursor.getInt(_cursorIndexOfDriveMillis);
            }
            _item = new StrokeEntity(_tmpId,_tmpSessionId,_tmpTimeMillis,_tmpRateSpm,_tmpDriveDistanceM,_tmpCumulativeDistanceM,_tmpPieceId,_tmpBlockId,_tmpPowerW,_tmpDriveLengthM,_tmpDriveMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object lastTrackPoint(final long sessionId,
      final Continuation<? super TrackPointEntity> $completion) {
    final String _sql = "SELECT * FROM track_points WHERE sessionId = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TrackPointEntity>() {
      @Override
      @Nullable
      public TrackPointEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfAltitudeM = CursorUtil.getColumnIndexOrThrow(_cursor, "altitudeM");
          final int _cursorIndexOfSpeedMps = CursorUtil.getColumnIndexOrThrow(_cursor, "speedMps");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "rateSpm");
          final int _cursorIndexOfPieceId = CursorUtil.getColumnIndexOrThrow(_cursor, "pieceId");
          final int _cursorIndexOfBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "blockId");
          final TrackPointEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpSessionId;
            _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
            final long _tmpTimeMillis;
            _tmpTimeMillis = _cursor.getLong(_cursorIndexOfTimeMillis);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLon;
            if (_cursor.isNull(_cursorIndexOfLon)) {
              _tmpLon = null;
            } else {
              _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            }
            final Double _tmpAltitudeM;
            if (_cursor.isNull(_cursorIndexOfAltitudeM)) {
              _tmpAltitudeM = null;
            } else {
              _tmpAltitudeM = _cursor.getDouble(_cursorIndexOfAltitudeM);
            }
            final Double _tmpSpeedMps;
            if (_cursor.isNull(_cursorIndexOfSpeedMps)) {
              _tmpSpeedMps = null;
            } else {
              _tmpSpeedMps = _cursor.getDouble(_cursorIndexOfSpeedMps);
            }
            final float _tmpAccuracyM;
            _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpRateSpm;
            if (_cursor.isNull(_cursorIndexOfRateSpm)) {
              _tmpRateSpm = null;
            } else {
              _tmpRateSpm = _cursor.getInt(_cursorIndexOfRateSpm);
            }
            final Long _tmpPieceId;
            if (_cursor.isNull(_cursorIndexOfPieceId)) {
              _tmpPieceId = null;
            } else {
              _tmpPieceId = _cursor.getLong(_cursorIndexOfPieceId);
            }
            final Long _tmpBlockId;
            if (_cursor.isNull(_cursorIndexOfBlockId)) {
              _tmpBlockId = null;
            } else {
              _tmpBlockId = _cursor.getLong(_cursorIndexOfBlockId);
            }
            _result = new TrackPointEntity(_tmpId,_tmpSessionId,_tmpTimeMillis,_tmpLat,_tmpLon,_tmpAltitudeM,_tmpSpeedMps,_tmpAccuracyM,_tmpDistanceM,_tmpHeartRate,_tmpRateSpm,_tmpPieceId,_tmpBlockId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object trackPoints(final long sessionId,
      final Continuation<? super List<TrackPointEntity>> $completion) {
    final String _sql = "SELECT * FROM track_points WHERE sessionId = ? ORDER BY timeMillis";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TrackPointEntity>>() {
      @Override
      @NonNull
      public List<TrackPointEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillis");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfAltitudeM = CursorUtil.getColumnIndexOrThrow(_cursor, "altitudeM");
          final int _cursorIndexOfSpeedMps = CursorUtil.getColumnIndexOrThrow(_cursor, "speedMps");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "rateSpm");
          final int _cursorIndexOfPieceId = CursorUtil.getColumnIndexOrThrow(_cursor, "pieceId");
          final int _cursorIndexOfBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "blockId");
          final List<TrackPointEntity> _result = new ArrayList<TrackPointEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TrackPointEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpSessionId;
            _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
            final long _tmpTimeMillis;
            _tmpTimeMillis = _cursor.getLong(_cursorIndexOfTimeMillis);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLon;
            if (_cursor.isNull(_cursorIndexOfLon)) {
              _tmpLon = null;
            } else {
              _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            }
            final Double _tmpAltitudeM;
            if (_cursor.isNull(_cursorIndexOfAltitudeM)) {
              _tmpAltitudeM = null;
            } else {
              _tmpAltitudeM = _cursor.getDouble(_cursorIndexOfAltitudeM);
            }
            final Double _tmpSpeedMps;
            if (_cursor.isNull(_cursorIndexOfSpeedMps)) {
              _tmpSpeedMps = null;
            } else {
              _tmpSpeedMps = _cursor.getDouble(_cursorIndexOfSpeedMps);
            }
            final float _tmpAccuracyM;
            _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpRateSpm;
            if (_cursor.isNull(_cursorIndexOfRateSpm)) {
              _tmpRateSpm = null;
            } else {
              _tmpRateSpm = _cursor.getInt(_cursorIndexOfRateSpm);
            }
            final Long _tmpPieceId;
            if (_cursor.isNull(_cursorIndexOfPieceId)) {
              _tmpPieceId = null;
            } else {
              _tmpPieceId = _cursor.getLong(_cursorIndexOfPieceId);
            }
            final Long _tmpBlockId;
            if (_cursor.isNull(_cursorIndexOfBlockId)) {
              _tmpBlockId = null;
            } else {
              _tmpBlockId = _cursor.getLong(_cursorIndexOfBlockId);
            }
            _item = new TrackPointEntity(_tmpId,_tmpSessionId,_tmpTimeMillis,_tmpLat,_tmpLon,_tmpAltitudeM,_tmpSpeedMps,_tmpAccuracyM,_tmpDistanceM,_tmpHeartRate,_tmpRateSpm,_tmpPieceId,_tmpBlockId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object blocks(final long pieceId,
      final Continuation<? super List<BlockEntity>> $completion) {
    final String _sql = "SELECT * FROM blocks WHERE pieceId = ? ORDER BY `index`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pieceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BlockEntity>>() {
      @Override
      @NonNull
      public List<BlockEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPieceId = CursorUtil.getColumnIndexOrThrow(_cursor, "pieceId");
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
          final int _cursorIndexOfWork = CursorUtil.getColumnIndexOrThrow(_cursor, "work");
          final int _cursorIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _cursorIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          final int _cursorIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _cursorIndexOfMovingMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "movingMillis");
          final int _cursorIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _cursorIndexOfAvgRateSpm = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRateSpm");
          final int _cursorIndexOfAvgSplitSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSplitSec");
          final List<BlockEntity> _result = new ArrayList<BlockEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BlockEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPieceId;
            _tmpPieceId = _cursor.getLong(_cursorIndexOfPieceId);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            final boolean _tmpWork;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfWork);
            _tmpWork = _tmp != 0;
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_cursorIndexOfStartMillis);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_cursorIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_cursorIndexOfEndMillis);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_cursorIndexOfDistanceM);
            final long _tmpMovingMillis;
            _tmpMovingMillis = _cursor.getLong(_cursorIndexOfMovingMillis);
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_cursorIndexOfStrokes);
            final Double _tmpAvgRateSpm;
            if (_cursor.isNull(_cursorIndexOfAvgRateSpm)) {
              _tmpAvgRateSpm = null;
            } else {
              _tmpAvgRateSpm = _cursor.getDouble(_cursorIndexOfAvgRateSpm);
            }
            final Double _tmpAvgSplitSec;
            if (_cursor.isNull(_cursorIndexOfAvgSplitSec)) {
              _tmpAvgSplitSec = null;
            } else {
              _tmpAvgSplitSec = _cursor.getDouble(_cursorIndexOfAvgSplitSec);
            }
            _item = new BlockEntity(_tmpId,_tmpPieceId,_tmpIndex,_tmpWork,_tmpStartMillis,_tmpEndMillis,_tmpDistanceM,_tmpMovingMillis,_tmpStrokes,_tmpAvgRateSpm,_tmpAvgSplitSec);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object lastBoat(final Continuation<? super String> $completion) {
    final String _sql = "SELECT boat FROM sessions WHERE boat IS NOT NULL ORDER BY startMillis DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
