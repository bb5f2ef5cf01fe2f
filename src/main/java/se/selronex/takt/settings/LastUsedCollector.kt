package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastUsedCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    /**
     * Absent key yields null; identical values are emitted again, not deduplicated.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[SettingsStore.ERG_LAST_USED])
}
