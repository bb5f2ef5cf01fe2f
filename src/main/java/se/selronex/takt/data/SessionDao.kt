/*
 * Room data access for recording sessions and the rows that hang off them: pieces, splits,
 * strokes, track points and, under each piece, blocks. Session lists come back as Flows that emit
 * again when the sessions table changes, while child rows are read once through suspend calls,
 * filtered by parent id and sorted. Inserts return the new row id, which the children then carry
 * as sessionId or pieceId.
 */
package se.selronex.takt.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.data.entities.PieceEntity
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.SplitEntity
import se.selronex.takt.data.entities.StrokeEntity
import se.selronex.takt.data.entities.TrackPointEntity

@Dao
interface SessionDao {
  @Query("SELECT * FROM sessions ORDER BY startMillis DESC")
  fun observeSessions(): Flow<List<SessionEntity>>

  /**
   * The state literal must match the stored value exactly, or these sessions silently drop out.
   */
  @Query("SELECT * FROM sessions WHERE state = 'stopped' ORDER BY startMillis DESC")
  fun observeStoppedSessions(): Flow<List<SessionEntity>>

  /** Live view of one session. */
  @Query("SELECT * FROM sessions WHERE id = :id")
  fun observeSession(id: Long): Flow<SessionEntity?>

  /** Snapshot lookup of one session. */
  @Query("SELECT * FROM sessions WHERE id = :id")
  suspend fun session(id: Long): SessionEntity?

  @Query("SELECT * FROM sessions WHERE state = 'recording'")
  suspend fun recordingSessions(): List<SessionEntity>

  /**
   * The returned row id is the sessionId that pieces, splits, strokes and track points store.
   */
  @Insert
  suspend fun insertSession(session: SessionEntity): Long

  /**
   * Writes every column of the row with this primary key, so pass a freshly read entity;
   * updateBoatAndNotes changes just those two fields.
   */
  @Update
  suspend fun updateSession(session: SessionEntity)

  @Insert
  suspend fun insertPiece(piece: PieceEntity): Long

  @Update
  suspend fun updatePiece(piece: PieceEntity)

  /**
   * `index` is quoted because it is an SQL keyword; pieces come in their stored index order, not
   * by id.
   */
  @Query("SELECT * FROM pieces WHERE sessionId = :sessionId ORDER BY `index`")
  suspend fun pieces(sessionId: Long): List<PieceEntity>

  @Insert
  suspend fun insertSplit(split: SplitEntity): Long

  @Query("SELECT * FROM splits WHERE sessionId = :sessionId ORDER BY `index`")
  suspend fun splits(sessionId: Long): List<SplitEntity>

  @Insert
  suspend fun insertStroke(stroke: StrokeEntity): Long

  /**
   * Ordered by id, so strokes come back in insertion order.
   */
  @Query("SELECT * FROM strokes WHERE sessionId = :sessionId ORDER BY id")
  suspend fun strokes(sessionId: Long): List<StrokeEntity>

  /**
   * trackPoints sorts by timeMillis while lastTrackPoint takes the highest id, so the two agree
   * only if fixes are inserted in time order.
   */
  @Insert
  suspend fun insertTrackPoint(point: TrackPointEntity): Long

  /** The most recent fix for a session (the last one stored), or null if none recorded yet. */
  @Query("SELECT * FROM track_points WHERE sessionId = :sessionId ORDER BY id DESC LIMIT 1")
  suspend fun lastTrackPoint(sessionId: Long): TrackPointEntity?

  @Query("SELECT * FROM track_points WHERE sessionId = :sessionId ORDER BY timeMillis")
  suspend fun trackPoints(sessionId: Long): List<TrackPointEntity>

  @Insert
  suspend fun insertBlock(block: BlockEntity): Long

  @Update
  suspend fun updateBlock(block: BlockEntity)

  /**
   * Blocks are keyed by pieceId, so a session's blocks need its pieces read first.
   */
  @Query("SELECT * FROM blocks WHERE pieceId = :pieceId ORDER BY `index`")
  suspend fun blocks(pieceId: Long): List<BlockEntity>

  /**
   * Null arguments store SQL NULL and clear the column; all other columns stay as they were.
   */
  @Query("UPDATE sessions SET boat = :boat, notes = :notes WHERE id = :id")
  suspend fun updateBoatAndNotes(id: Long, boat: String?, notes: String?)

  /** Sets one stroke's power. */
  @Query("UPDATE strokes SET powerW = :powerW WHERE id = :id")
  suspend fun updateStrokePower(id: Long, powerW: Int)

  /** Deletes the session with the given id. */
  @Query("DELETE FROM sessions WHERE id = :id")
  suspend fun deleteSession(id: Long)

  /** Most recent boat used, or null if none. */
  @Query("SELECT boat FROM sessions WHERE boat IS NOT NULL ORDER BY startMillis DESC LIMIT 1")
  suspend fun lastBoat(): String?

  @Query("UPDATE sessions SET stravaUploaded = 1 WHERE id = :id")
  suspend fun markStravaUploaded(id: Long)
}
