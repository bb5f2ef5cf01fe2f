package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.core.piece.Metronome

/**
 * Each collect starts its own collection of upstream, mapping every state through the schedule.
 */
class MetronomeMapFlow(
    private val upstream: Flow<RecorderState>,
    private val schedule: MetronomeSchedule
) : Flow<Metronome?> {
    override suspend fun collect(collector: FlowCollector<Metronome?>) {
        upstream.collect(MetronomeMapCollector(collector, schedule))
    }
}
