package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FirmwareCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    /**
     * Null when the key is absent; repeats are not filtered out.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[SettingsStore.ERG_LAST_FIRMWARE])
}
