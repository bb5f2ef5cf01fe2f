package se.selronex.takt.ui.row

import kotlinx.coroutines.flow.first

import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RecorderState

/**
 * Suspends until the recording has ended, ie reached a session other than RECORDING, and returns
 * the final state.
 */
internal suspend fun finishedRecording(viewModel: RowViewModel): RecorderState =
    viewModel.state.first { it.session != SessionState.RECORDING }
