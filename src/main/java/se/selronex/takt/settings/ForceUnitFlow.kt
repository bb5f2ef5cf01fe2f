package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.erg.ForceUnit

/**
 * Never emits null: every snapshot resolves to some ForceUnit, defaulting to N.
 */
class ForceUnitFlow(
    private val upstream: Flow<Preferences>,
) : Flow<ForceUnit> {
    override suspend fun collect(collector: FlowCollector<ForceUnit>) {
        upstream.collect(ForceUnitCollector(collector))
    }
}
