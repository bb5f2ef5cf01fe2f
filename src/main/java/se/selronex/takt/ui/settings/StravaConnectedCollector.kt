package se.selronex.takt.ui.settings

import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.core.strava.StravaTokens

internal class StravaConnectedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    /**
     * Null tokens emit false and any non-null tokens emit true.
     */
    override suspend fun emit(value: T) = collector.emit((value as StravaTokens?) != null)
}
