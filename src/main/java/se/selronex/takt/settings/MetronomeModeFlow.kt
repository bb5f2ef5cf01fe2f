package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.piece.MetronomeMode

/**
 * store is passed through only to parse the saved metronome mode string.
 */
class MetronomeModeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<MetronomeMode> {
    override suspend fun collect(collector: FlowCollector<MetronomeMode>) =
        upstream.collect(MetronomeModeCollector(collector, store))
}
