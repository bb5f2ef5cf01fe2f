package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every snapshot yields a freshly built list, even when the stored devices did not change.
 */
class DevicesCollector(
    private val collector: FlowCollector<List<SavedDevice>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    // Decoded saved ergs, merged with any device stored under the legacy keys.
    override suspend fun emit(value: Preferences) =
        collector.emit(store.withLegacy(store.decodeErgs(value[SettingsStore.ERG_DEVICES]), value))
}
