package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoPauseFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Auto-pause defaults to on until an explicit value is stored.
        source.collect { prefs -> collector.emit(prefs[SettingsStore.AUTO_PAUSE] ?: true) }
    }
}
