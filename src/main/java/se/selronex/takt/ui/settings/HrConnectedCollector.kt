package se.selronex.takt.ui.settings

import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.record.RecorderState

internal class HrConnectedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    /**
     * Every upstream value must be a RecorderState, or this cast throws.
     */
    override suspend fun emit(value: T) = collector.emit((value as RecorderState).hrConnected)
}
