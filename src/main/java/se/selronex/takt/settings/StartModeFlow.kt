package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.piece.Start

class StartModeFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Start> {
    override suspend fun collect(collector: FlowCollector<Start>) {
        // Emits once per preferences snapshot, passing null to decodeStart when no mode is stored.
        source.collect { prefs -> collector.emit(store.decodeStart(prefs[SettingsStore.START_MODE])) }
    }
}
