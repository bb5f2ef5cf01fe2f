package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.core.piece.SessionState

internal class RecorderStateCollector(
    private val service: RecordingService,
) : FlowCollector<RecorderState> {
    override suspend fun emit(state: RecorderState) {
        // Every state is published before the notification is touched.
        RecordingController.publish(state)
        // The notification is only refreshed while recording.
        if (state.session == SessionState.RECORDING) {
            service.refreshNotification(state)
        }
        // Strokes are announced for every state, not only while recording.
        service.announceStrokes(state)
    }
}
