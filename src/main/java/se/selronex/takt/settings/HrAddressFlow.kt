package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits null while no address is stored, once per preferences snapshot, repeats included.
 */
class HrAddressFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect { preferences -> collector.emit(preferences[SettingsStore.HR_ADDRESS]) }
}
