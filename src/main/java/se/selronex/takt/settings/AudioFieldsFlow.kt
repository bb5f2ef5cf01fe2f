package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.metrics.Field

class AudioFieldsFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore
) : Flow<Set<Field>> {
    override suspend fun collect(collector: FlowCollector<Set<Field>>) =
        source.collect { prefs ->
            val raw = prefs[SettingsStore.AUDIO_FIELDS]
            // Only an absent key gets the defaults; a stored value is kept even if it parses to no
            // fields. toSet drops duplicate fields.
            collector.emit(if (raw == null) SettingsStore.DEFAULT_AUDIO_FIELDS else store.parseFields(raw).toSet())
        }
}
