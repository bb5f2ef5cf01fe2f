package se.selronex.takt.record

import se.selronex.takt.core.piece.SessionState

/** Predicate used by `RecordingService.watchSessionEnd`. */
internal suspend fun isSessionEnded(state: RecorderState): Boolean =
    state.session == SessionState.STOPPED
