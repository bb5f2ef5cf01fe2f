package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the simulated demo source is active; off when unset. */
class DemoSourceFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per upstream emission, so a change to any other key repeats the current
        // value.
        upstream.collect { collector.emit(it[SettingsStore.DEMO_SOURCE] ?: false) }
    }
}
