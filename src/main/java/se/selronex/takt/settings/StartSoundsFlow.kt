package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StartSoundsFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Start sounds stay enabled unless a false value has been stored.
        source.collect { prefs -> collector.emit(prefs[SettingsStore.START_SOUNDS] ?: true) }
    }
}
