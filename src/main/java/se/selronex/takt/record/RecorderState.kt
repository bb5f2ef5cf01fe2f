/*
 * Holds the recorder's whole observable state as one immutable value, covering session phase, live
 * metrics, the current piece, sensor links and erg details. Being a data class, it is compared by
 * value and changed by making new copies; IDLE gives the starting state with nothing active.
 */
package se.selronex.takt.record

import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.Remaining
import se.selronex.takt.core.piece.SessionState

/**
 * Only the first nine parameters lack defaults; the rest fall back to null, false, zero or the
 * water source.
 */
data class RecorderState(
    val session: SessionState,
    val sessionId: Long?,
    val snapshot: LiveSnapshot?,
    val piece: PieceState,
    val pieceSpec: PieceSpec?,
    val remaining: Remaining?,
    val blockLabel: String?,
    val gpsOk: Boolean,
    val hrConnected: Boolean,
    val outingDistanceM: Double = 0.0,
    val paused: Boolean = false,
    val metronome: Metronome? = null,
    val pieceMovingMillis: Long? = null,
    val source: SessionSource = SessionSource.WATER,
    val workoutStep: Pair<Int, Int>? = null,
    val workoutRestEndsAt: Long? = null,
    val link: ErgLink? = null,
    val ergStrokeCount: Int? = null,
    val ergHint: ErgHint? = null,
    val ergKind: ErgKind? = null,
    /** Most recent peak force, in pounds. */
    val lastPeakForceLbs: Double? = null,
) {
    companion object {
        /**
         * Idle session with no piece, no GPS fix and no heart-rate link; every other field keeps
         * its default.
         */
        val IDLE = RecorderState(
            session = SessionState.IDLE,
            sessionId = null,
            snapshot = null,
            piece = PieceState.None,
            pieceSpec = null,
            remaining = null,
            blockLabel = null,
            gpsOk = false,
            hrConnected = false,
            outingDistanceM = 0.0,
        )
    }
}
