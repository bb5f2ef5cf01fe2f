package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the ERG program is enabled; on by default. */
class ErgProgramFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Unlike the other toggles, an absent key reads as true, so enabling needs no stored
        // value.
        upstream.collect { collector.emit(it[SettingsStore.ERG_PROGRAM] ?: true) }
    }
}
