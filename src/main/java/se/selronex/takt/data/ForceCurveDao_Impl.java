/*
 * Stores and reads force curves in the force_curves table, with suspend-style methods that take a
 * Continuation and hand a Callable to CoroutinesRoom.execute, which resumes that continuation with
 * the Callable's result. The constructor builds one insertion adapter bound to the database.
 * insert runs that adapter in a write transaction and returns the new row id. forSession binds a
 * session id into a pooled query and maps each cursor row into a ForceCurveEntity, ordered by
 * stroke and then by id.
 */
package se.selronex.takt.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import se.selronex.takt.data.entities.ForceCurveEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ForceCurveDao_Impl implements ForceCurveDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ForceCurveEntity> __insertionAdapterOfForceCurveEntity;

  public ForceCurveDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfForceCurveEntity = new EntityInsertionAdapter<ForceCurveEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, which lets SQLite assign the key. A nonzero id
        // is inserted as given, and because of INSERT OR ABORT a clash with an existing row fails
        // the statement instead of replacing that row.
        return "INSERT OR ABORT INTO `force_curves` (`id`,`sessionId`,`strokeId`,`samples`,`unit`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ForceCurveEntity entity) {
        // Positions 1 to 5 must follow the column order in createQuery. There is no null branch
        // for samples or unit, so these are written exactly as the getters return them.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSessionId());
        statement.bindLong(3, entity.getStrokeId());
        statement.bindBlob(4, entity.getSamples());
        statement.bindString(5, entity.getUnit());
      }
    };
  }

  @Override
  public Object insert(final ForceCurveEntity entity, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // If insertAndReturnId throws, setTransactionSuccessful is skipped. endTransaction in the
        // finally block then rolls the insert back, and the exception reaches the caller.
        __db.beginTransaction();
        final Long _result;
        try {
          _result = __insertionAdapterOfForceCurveEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return _result;
      }
    }, $completion);
  }

  @Override
  public Object forSession(final long sessionId,
      final Continuation<? super List<ForceCurveEntity>> $completion) {
    // Rows come back grouped by stroke, with id breaking ties. For example, (stroke 2, id 5),
    // (stroke 1, id 9) and (stroke 2, id 3) return as ids 9, 3, 5.
    final String _sql = "SELECT * FROM force_curves WHERE sessionId = ? ORDER BY strokeId, id";
    // The pooled query has room for one argument. It is released in the finally block below, after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ForceCurveEntity>>() {
      @Override
      @NonNull
      public List<ForceCurveEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final List<ForceCurveEntity> _result;
        try {
          // Column indexes are looked up by name once before the loop. A missing column throws
          // here instead of reading the wrong field.
          final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _columnIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _columnIndexOfStrokeId = CursorUtil.getColumnIndexOrThrow(_cursor, "strokeId");
          final int _columnIndexOfSamples = CursorUtil.getColumnIndexOrThrow(_cursor, "samples");
          final int _columnIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          // A session with no curves yields an empty list, not null.
          _result = new ArrayList<ForceCurveEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ForceCurveEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_columnIndexOfId);
            final long _tmpSessionId;
            _tmpSessionId = _cursor.getLong(_columnIndexOfSessionId);
            final long _tmpStrokeId;
            _tmpStrokeId = _cursor.getLong(_columnIndexOfStrokeId);
            final byte[] _tmpSamples;
            _tmpSamples = _cursor.getBlob(_columnIndexOfSamples);
            final String _tmpUnit;
            _tmpUnit = _cursor.getString(_columnIndexOfUnit);
            _item = new ForceCurveEntity(_tmpId,_tmpSessionId,_tmpStrokeId,_tmpSamples,_tmpUnit);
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
    // Every column maps directly to a SQLite type, so no type converters are listed.
    return Collections.emptyList();
  }
}
