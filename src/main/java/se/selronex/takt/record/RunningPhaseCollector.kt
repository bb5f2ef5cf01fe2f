package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.race.RacePhase

internal class RunningPhaseCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<RaceState?> {
    /**
     * A null state counts as not running, so false is emitted.
     */
    override suspend fun emit(value: RaceState?) {
        downstream.emit(value?.phase == RacePhase.RUNNING)
    }
}
