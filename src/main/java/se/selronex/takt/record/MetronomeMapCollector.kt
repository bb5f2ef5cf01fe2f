package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.core.piece.Metronome

/**
 * Emits the metronome the schedule makes active for each state, which may be null.
 */
class MetronomeMapCollector(
    private val collector: FlowCollector<Metronome?>,
    private val schedule: MetronomeSchedule
) : FlowCollector<RecorderState> {
    override suspend fun emit(state: RecorderState) {
        collector.emit(schedule.active(state))
    }
}
