package se.selronex.takt.ui.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.record.RecorderState

internal class HrConnectedFlow(
    private val upstream: Flow<RecorderState>,
) : Flow<Boolean> {
    /**
     * Every upstream state yields one Boolean; repeated values are not filtered out.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(HrConnectedCollector(collector))
}
