package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AnnounceSplitsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Split announcements stay on unless saved as false.
        val announce = value[SettingsStore.ANNOUNCE_SPLITS] ?: true
        collector.emit(announce)
    }
}
