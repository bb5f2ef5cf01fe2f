package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RowAccentsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Accents default to on until the key is written.
        val accents = value[SettingsStore.ROW_ACCENTS] ?: true
        collector.emit(accents)
    }
}
