package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.metrics.Field

/**
 * Emits one Field per upstream snapshot; FocusFieldCollector maps the stored value.
 */
class FocusFieldFlow(private val upstream: Flow<Preferences>) : Flow<Field> {
    override suspend fun collect(collector: FlowCollector<Field>) =
        upstream.collect(FocusFieldCollector(collector))
}
