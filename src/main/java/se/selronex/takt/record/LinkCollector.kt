package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector

internal class LinkCollector(
    private val recorder: RaceRecorder,
    private val lane: RaceRecorder.Lane,
) : FlowCollector<ErgLink> {
    /**
     * The link value is ignored; only the fact of an emission is passed on.
     */
    override suspend fun emit(value: ErgLink) {
        recorder.onLink(lane)
    }
}
