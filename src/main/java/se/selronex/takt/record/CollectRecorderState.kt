package se.selronex.takt.record

import se.selronex.takt.core.piece.SessionState

/**
 * Collects [SessionRecorder.state] for as long as the calling scope lives; never returns
 * normally.
 */
internal suspend fun RecordingService.collectRecorderState(created: SessionRecorder) {
    // Suspends here until the calling scope is cancelled; code after this call never runs.
    created.state.collect { state ->
        // Every state is published before the notification is touched.
        RecordingController.publish(state)
        // The notification is only refreshed while recording.
        if (state.session == SessionState.RECORDING) {
            refreshNotification(state)
        }
        // Strokes are announced for every state, not only while recording.
        announceStrokes(state)
    }
}
