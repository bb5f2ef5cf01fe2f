package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.metrics.SpeedUnit

/**
 * Never emits null: every snapshot resolves to some SpeedUnit, defaulting to MPS.
 */
class SpeedUnitFlow(
    private val upstream: Flow<Preferences>,
) : Flow<SpeedUnit> {
    override suspend fun collect(collector: FlowCollector<SpeedUnit>) {
        upstream.collect(SpeedUnitCollector(collector))
    }
}
