package se.selronex.takt.ui.row

import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RecorderState

/** What the big Row control does: start (or resume) a piece, pause it, or nothing. */
enum class RowButton { ROW, PAUSE, DISABLED }

/**
 * The Row control for [state]: disabled unless recording; Pause while a piece is armed, running
 * or resting; otherwise Row, which resumes a paused piece or starts an open one.
 */
fun rowButton(state: RecorderState): RowButton =
    when {
        state.session != SessionState.RECORDING -> RowButton.DISABLED
        state.piece is PieceState.Armed || state.piece is PieceState.Running || state.piece is PieceState.Rest -> RowButton.PAUSE
        else -> RowButton.ROW
    }
