package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrightnessBoostFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Boost defaults to on: an unset key emits true, not false.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect { prefs -> collector.emit(prefs[SettingsStore.BRIGHTNESS_BOOST] ?: true) }
}
