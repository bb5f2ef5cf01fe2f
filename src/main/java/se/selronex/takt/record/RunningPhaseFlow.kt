package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunningPhaseFlow(
    private val source: Flow<RaceState?>,
) : Flow<Boolean> {
    /**
     * Emits true or false for every source value, so repeated values repeat downstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RunningPhaseCollector(collector))
    }
}
