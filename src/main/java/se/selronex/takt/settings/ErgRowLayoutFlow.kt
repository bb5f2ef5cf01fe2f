package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.metrics.Field

class ErgRowLayoutFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<List<Field>> {
    /**
     * Works like RowLayoutFlow but with its own key and default, so the erg layout is set
     * separately.
     */
    override suspend fun collect(collector: FlowCollector<List<Field>>) =
        source.collect { prefs -> collector.emit(store.layoutOf(prefs[SettingsStore.ERG_ROW_LAYOUT], DEFAULT_ERG_ROW_LAYOUT)) }
}
