package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.metrics.Field

class RowLayoutFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<List<Field>> {
    /**
     * layoutOf receives null when the key is unset, with DEFAULT_ROW_LAYOUT given as the fallback.
     */
    override suspend fun collect(collector: FlowCollector<List<Field>>) =
        source.collect { prefs -> collector.emit(store.layoutOf(prefs[SettingsStore.ROW_LAYOUT], DEFAULT_ROW_LAYOUT)) }
}
