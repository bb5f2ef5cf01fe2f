package se.selronex.takt.ui.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.core.strava.StravaTokens

internal class StravaConnectedFlow(
    private val upstream: Flow<StravaTokens?>,
) : Flow<Boolean> {
    /**
     * Every upstream emission yields one Boolean, so repeated values pass through.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(StravaConnectedCollector(collector))
}
