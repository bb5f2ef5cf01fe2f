package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.piece.PieceEvent

/** Forwards a [PieceEvent] to the recording service. */
internal class PieceEventCollector(private val service: RecordingService) : FlowCollector<PieceEvent> {
    override suspend fun emit(event: PieceEvent) {
        // Flow collection is sequential, so events reach the service in emission order.
        service.onPieceEvent(event)
    }
}
