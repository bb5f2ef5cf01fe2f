package se.selronex.takt.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.record.ErgConnection

/** Emits whether an erg connection is present. */
class ErgConnectedFlow(
    private val source: Flow<ErgConnection?>,
) : Flow<Boolean> {
    /**
     * Maps every upstream value without deduplication, so repeated nulls emit repeated false.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { connection -> collector.emit(connection != null) }
    }
}
