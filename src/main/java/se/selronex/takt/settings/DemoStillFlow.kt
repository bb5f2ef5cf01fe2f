package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the simulated source is holding still; off when unset. */
class DemoStillFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key reads as false rather than failing or skipping an emission.
        upstream.collect { collector.emit(it[SettingsStore.DEMO_STILL] ?: false) }
    }
}
