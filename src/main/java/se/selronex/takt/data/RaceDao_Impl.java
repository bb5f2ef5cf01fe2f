/*
 * Persists races, their lanes and their timed distance points in the races, race_lanes and
 * race_points tables, and reads them back per race or as a live list. Each single-table insert and
 * the delete run in their own write transaction through CoroutinesRoom.execute. detail and save
 * forward to the parent class's bodies inside withTransaction, so whatever reads and writes those
 * bodies make happen in one transaction. The races Flow runs its query again whenever Room records
 * a change to the races table. Each query binds its arguments into a pooled statement, copies rows
 * field by field into entities, and then releases the statement.
 */
package se.selronex.takt.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.Flow;

import se.selronex.takt.data.entities.RaceEntity;
import se.selronex.takt.data.entities.RaceLaneEntity;
import se.selronex.takt.data.entities.RacePointEntity;

/**
 * This class extends the abstract RaceDao rather than an interface, so detail and save can call
 * the parent's concrete bodies through RaceDao_Impl.super.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RaceDao_Impl extends RaceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RaceEntity> __insertionAdapterOfRaceEntity;

  private final EntityInsertionAdapter<RaceLaneEntity> __insertionAdapterOfRaceLaneEntity;

  private final EntityInsertionAdapter<RacePointEntity> __insertionAdapterOfRacePointEntity;

  // The DELETE is compiled once and shared. acquire hands out the cached statement, or a new one
  // if the cached statement is in use, and each acquire is paired with a release in delete.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public RaceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRaceEntity = new EntityInsertionAdapter<RaceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // As in the other tables, nullif(?, 0) turns an id of 0 into NULL so SQLite picks the key.
        // goalType is stored as text and endMillis may be NULL.
        return "INSERT OR ABORT INTO `races` (`id`,`startMillis`,`goalType`,`goalValue`,`countdownSeconds`,`endMillis`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RaceEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStartMillis());
        statement.bindString(3, entity.getGoalType());
        statement.bindLong(4, entity.getGoalValue());
        statement.bindLong(5, entity.getCountdownSeconds());
        // endMillis is a boxed Long, and a null value is stored as SQL NULL rather than 0. races
        // and race check isNull, so it reads back as null and not as 0.
        if (entity.getEndMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getEndMillis());
        }
      }
    };
    this.__insertionAdapterOfRaceLaneEntity = new EntityInsertionAdapter<RaceLaneEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // There are twelve placeholders, bound by position in the same order as the column list.
        // The id column again passes through nullif so that 0 means "assign a key".
        return "INSERT OR ABORT INTO `race_lanes` (`id`,`raceId`,`address`,`name`,`kind`,`finishMillis`,`distanceM`,`avgPaceSec`,`avgRate`,`strokes`,`position`,`falseStart`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RaceLaneEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getRaceId());
        statement.bindString(3, entity.getAddress());
        statement.bindString(4, entity.getName());
        // kind, finishMillis, avgPaceSec and avgRate are nullable and get bindNull when absent.
        // address and name are bound unconditionally.
        if (entity.getKind() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getKind());
        }
        if (entity.getFinishMillis() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getFinishMillis());
        }
        statement.bindDouble(7, entity.getDistanceM());
        if (entity.getAvgPaceSec() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getAvgPaceSec());
        }
        if (entity.getAvgRate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getAvgRate());
        }
        statement.bindLong(10, entity.getStrokes());
        statement.bindLong(11, entity.getPosition());
        // SQLite has no boolean type, so falseStart is stored as the integer 1 or 0. lanes reads
        // any nonzero value back as true.
        final int _tmp = entity.getFalseStart() ? 1 : 0;
        statement.bindLong(12, _tmp);
      }
    };
    this.__insertionAdapterOfRacePointEntity = new EntityInsertionAdapter<RacePointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // This insert has no id column and no nullif, so raceId and laneId are taken exactly as
        // the caller set them. They are not assigned here, which means the lane ids have to be
        // known before points are built.
        return "INSERT OR ABORT INTO `race_points` (`raceId`,`laneId`,`tMillis`,`distanceM`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RacePointEntity entity) {
        statement.bindLong(1, entity.getRaceId());
        statement.bindLong(2, entity.getLaneId());
        statement.bindLong(3, entity.getTMillis());
        statement.bindDouble(4, entity.getDistanceM());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This statement deletes only the races row. race_lanes and race_points are not named in
        // it.
        final String _query = "DELETE FROM races WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertRace(final RaceEntity race, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        final Long _result;
        try {
          // With id 0 this returns the key SQLite assigned, which the caller can put into the
          // lanes' raceId.
          _result = __insertionAdapterOfRaceEntity.insertAndReturnId(race);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return _result;
      }
    }, $completion);
  }

  @Override
  public Object insertLanes(final List<RaceLaneEntity> lanes,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        final List<Long> _result;
        try {
          // Each lane is inserted in list order, and the returned ids follow that order. For
          // example, lanes [A, B] inserted with id 0 might return [7, 8]. The whole batch shares
          // one transaction, so a failure on B also rolls back A.
          _result = __insertionAdapterOfRaceLaneEntity.insertAndReturnIdsList(lanes);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return _result;
      }
    }, $completion);
  }

  @Override
  public Object insertPoints(final List<RacePointEntity> points,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The points are written as one batch. If any row fails, none are kept, because
          // endTransaction runs without the success mark.
          __insertionAdapterOfRacePointEntity.insert(points);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object detail(final long id, final Continuation<? super RaceDetail> $completion) {
    // withTransaction opens a transaction and runs the lambda in it. The lambda forwards to the
    // parent's detail using __cont, the continuation withTransaction supplies, rather than
    // $completion, so the parent's suspension resumes inside the transaction.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> RaceDao_Impl.super.detail(id, __cont), $completion);
  }

  @Override
  public Object save(final RaceEntity race, final List<RaceLaneEntity> lanes,
      final Function1<? super List<Long>, ? extends List<RacePointEntity>> points,
      final Continuation<? super Long> $completion) {
    // save is wrapped the same way. The points function, which maps a List<Long> to point
    // entities, is passed through unchanged for the parent's save to call.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> RaceDao_Impl.super.save(race, lanes, points, __cont), $completion);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction begins. The outer finally
        // returns it to the shared slot even if the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is ignored. Deleting an id that does not exist is not an
            // error and still completes with Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<RaceEntity>> races() {
    // Races are listed newest first by startMillis.
    final String _sql = "SELECT * FROM races ORDER BY startMillis DESC";
    // This statement is not released inside call, because the flow runs the same Callable again on
    // each change to races.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tables array names only races, so changes that touch only race_lanes or race_points do
    // not make the flow emit again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"races"}, new Callable<List<RaceEntity>>() {
      @Override
      @NonNull
      public List<RaceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final List<RaceEntity> _result;
        try {
          final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _columnIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _columnIndexOfGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "goalType");
          final int _columnIndexOfGoalValue = CursorUtil.getColumnIndexOrThrow(_cursor, "goalValue");
          final int _columnIndexOfCountdownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownSeconds");
          final int _columnIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          _result = new ArrayList<RaceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RaceEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_columnIndexOfId);
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_columnIndexOfStartMillis);
            final String _tmpGoalType;
            _tmpGoalType = _cursor.getString(_columnIndexOfGoalType);
            final long _tmpGoalValue;
            _tmpGoalValue = _cursor.getLong(_columnIndexOfGoalValue);
            final int _tmpCountdownSeconds;
            _tmpCountdownSeconds = _cursor.getInt(_columnIndexOfCountdownSeconds);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_columnIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_columnIndexOfEndMillis);
            }
            _item = new RaceEntity(_tmpId,_tmpStartMillis,_tmpGoalType,_tmpGoalValue,_tmpCountdownSeconds,_tmpEndMillis);
            _result.add(_item);
          }
        } finally {
          // Only the cursor is closed here. The statement stays bound to this Callable for later
          // runs.
          _cursor.close();
        }
        return _result;
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when the Callable is finalized, since the flow may
        // call it any number of times before then.
        _statement.release();
      }
    });
  }

  @Override
  protected Object race(final long id, final Continuation<? super RaceEntity> $completion) {
    final String _sql = "SELECT * FROM races WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RaceEntity>() {
      @Override
      @Nullable
      public RaceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final RaceEntity _result;
        try {
          final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _columnIndexOfStartMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis");
          final int _columnIndexOfGoalType = CursorUtil.getColumnIndexOrThrow(_cursor, "goalType");
          final int _columnIndexOfGoalValue = CursorUtil.getColumnIndexOrThrow(_cursor, "goalValue");
          final int _columnIndexOfCountdownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownSeconds");
          final int _columnIndexOfEndMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis");
          // moveToFirst reads at most the first row. When no race has this id, the result is null
          // rather than an exception.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_columnIndexOfId);
            final long _tmpStartMillis;
            _tmpStartMillis = _cursor.getLong(_columnIndexOfStartMillis);
            final String _tmpGoalType;
            _tmpGoalType = _cursor.getString(_columnIndexOfGoalType);
            final long _tmpGoalValue;
            _tmpGoalValue = _cursor.getLong(_columnIndexOfGoalValue);
            final int _tmpCountdownSeconds;
            _tmpCountdownSeconds = _cursor.getInt(_columnIndexOfCountdownSeconds);
            final Long _tmpEndMillis;
            if (_cursor.isNull(_columnIndexOfEndMillis)) {
              _tmpEndMillis = null;
            } else {
              _tmpEndMillis = _cursor.getLong(_columnIndexOfEndMillis);
            }
            _result = new RaceEntity(_tmpId,_tmpStartMillis,_tmpGoalType,_tmpGoalValue,_tmpCountdownSeconds,_tmpEndMillis);
          } else {
            _result = null;
          }
        } finally {
          _cursor.close();
          _statement.release();
        }
        return _result;
      }
    }, $completion);
  }

  @Override
  protected Object lanes(final long id,
      final Continuation<? super List<RaceLaneEntity>> $completion) {
    // Lanes come back ordered by position, with id breaking ties between equal positions.
    final String _sql = "SELECT * FROM race_lanes WHERE raceId = ? ORDER BY position, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RaceLaneEntity>>() {
      @Override
      @NonNull
      public List<RaceLaneEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final List<RaceLaneEntity> _result;
        try {
          final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _columnIndexOfRaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "raceId");
          final int _columnIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _columnIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _columnIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _columnIndexOfFinishMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "finishMillis");
          final int _columnIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          final int _columnIndexOfAvgPaceSec = CursorUtil.getColumnIndexOrThrow(_cursor, "avgPaceSec");
          final int _columnIndexOfAvgRate = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRate");
          final int _columnIndexOfStrokes = CursorUtil.getColumnIndexOrThrow(_cursor, "strokes");
          final int _columnIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _columnIndexOfFalseStart = CursorUtil.getColumnIndexOrThrow(_cursor, "falseStart");
          _result = new ArrayList<RaceLaneEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RaceLaneEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_columnIndexOfId);
            final long _tmpRaceId;
            _tmpRaceId = _cursor.getLong(_columnIndexOfRaceId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_columnIndexOfAddress);
            final String _tmpName;
            _tmpName = _cursor.getString(_columnIndexOfName);
            final String _tmpKind;
            // Nullable columns are checked with isNull first. Otherwise getString, getLong or
            // getDouble would turn NULL into null, 0 or 0.0, and the boxed fields could not tell a
            // missing value from a zero.
            if (_cursor.isNull(_columnIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_columnIndexOfKind);
            }
            final Long _tmpFinishMillis;
            if (_cursor.isNull(_columnIndexOfFinishMillis)) {
              _tmpFinishMillis = null;
            } else {
              _tmpFinishMillis = _cursor.getLong(_columnIndexOfFinishMillis);
            }
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_columnIndexOfDistanceM);
            final Double _tmpAvgPaceSec;
            if (_cursor.isNull(_columnIndexOfAvgPaceSec)) {
              _tmpAvgPaceSec = null;
            } else {
              _tmpAvgPaceSec = _cursor.getDouble(_columnIndexOfAvgPaceSec);
            }
            final Integer _tmpAvgRate;
            if (_cursor.isNull(_columnIndexOfAvgRate)) {
              _tmpAvgRate = null;
            } else {
              // avgRate is written from an Integer with bindLong and read back with getInt.
              _tmpAvgRate = _cursor.getInt(_columnIndexOfAvgRate);
            }
            final int _tmpStrokes;
            _tmpStrokes = _cursor.getInt(_columnIndexOfStrokes);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_columnIndexOfPosition);
            final boolean _tmpFalseStart;
            final int _tmp;
            _tmp = _cursor.getInt(_columnIndexOfFalseStart);
            // Any nonzero stored value counts as a false start, matching the 1/0 written in bind.
            _tmpFalseStart = _tmp != 0;
            _item = new RaceLaneEntity(_tmpId,_tmpRaceId,_tmpAddress,_tmpName,_tmpKind,_tmpFinishMillis,_tmpDistanceM,_tmpAvgPaceSec,_tmpAvgRate,_tmpStrokes,_tmpPosition,_tmpFalseStart);
            _result.add(_item);
          }
        } finally {
          _cursor.close();
          _statement.release();
        }
        return _result;
      }
    }, $completion);
  }

  @Override
  protected Object points(final long id,
      final Continuation<? super List<RacePointEntity>> $completion) {
    // Points are grouped by lane and sorted by time within each lane. For example, (lane 2, t
    // 100), (lane 1, t 300) and (lane 1, t 200) come back as lane 1 at t 200, lane 1 at t 300,
    // then lane 2 at t 100.
    final String _sql = "SELECT * FROM race_points WHERE raceId = ? ORDER BY laneId, tMillis";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RacePointEntity>>() {
      @Override
      @NonNull
      public List<RacePointEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final List<RacePointEntity> _result;
        try {
          final int _columnIndexOfRaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "raceId");
          final int _columnIndexOfLaneId = CursorUtil.getColumnIndexOrThrow(_cursor, "laneId");
          final int _columnIndexOfTMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "tMillis");
          final int _columnIndexOfDistanceM = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceM");
          // A race with no points yields an empty list, not null.
          _result = new ArrayList<RacePointEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RacePointEntity _item;
            final long _tmpRaceId;
            _tmpRaceId = _cursor.getLong(_columnIndexOfRaceId);
            final long _tmpLaneId;
            _tmpLaneId = _cursor.getLong(_columnIndexOfLaneId);
            final long _tmpTMillis;
            _tmpTMillis = _cursor.getLong(_columnIndexOfTMillis);
            final double _tmpDistanceM;
            _tmpDistanceM = _cursor.getDouble(_columnIndexOfDistanceM);
            _item = new RacePointEntity(_tmpRaceId,_tmpLaneId,_tmpTMillis,_tmpDistanceM);
            _result.add(_item);
          }
        } finally {
          _cursor.close();
          _statement.release();
        }
        return _result;
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // All columns are plain SQLite types, and falseStart is converted inline, so no type
    // converters are listed.
    return Collections.emptyList();
  }
}
