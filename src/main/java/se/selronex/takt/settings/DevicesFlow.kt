package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the saved device list once for every preferences snapshot upstream delivers.
 */
class DevicesFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<List<SavedDevice>> {
    override suspend fun collect(collector: FlowCollector<List<SavedDevice>>) {
        upstream.collect(DevicesCollector(collector, store))
    }
}
