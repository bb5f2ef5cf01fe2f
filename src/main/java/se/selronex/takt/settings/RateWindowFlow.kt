package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RateWindowFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // A missing key or any stored value outside RATE_WINDOW_OPTIONS falls back to 1.
        source.collect { prefs ->
            collector.emit(prefs[SettingsStore.RATE_WINDOW] ?.takeIf { it in RATE_WINDOW_OPTIONS } ?: SettingsStore.DEFAULT_RATE_WINDOW)
        }
    }
}
