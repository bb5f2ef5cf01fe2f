package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.piece.MetronomeMode

class MetronomeModeCollector(
    private val collector: FlowCollector<MetronomeMode>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[SettingsStore.LAST_METRONOME]
        // A missing key gives OFF; otherwise parsing is left to store.parseMetronomeMode.
        val mode = stored?.let(store::parseMetronomeMode) ?: MetronomeMode.OFF
        collector.emit(mode)
    }
}
