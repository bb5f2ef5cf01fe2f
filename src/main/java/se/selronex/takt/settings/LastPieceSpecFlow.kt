package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.data.PieceSpecJson

class LastPieceSpecFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<PieceSpec?> {
    override suspend fun collect(collector: FlowCollector<PieceSpec?>) {
        source.collect { prefs ->
            // A stored spec that fails to decode is reported as absent.
            val spec = prefs[SettingsStore.LAST_PIECE_SPEC]?.let { runCatching { PieceSpecJson.decode(it) }.getOrNull() }
            // Emits on every snapshot, so changes to unrelated keys repeat the same spec without
            // filtering.
            collector.emit(spec)
        }
    }
}
