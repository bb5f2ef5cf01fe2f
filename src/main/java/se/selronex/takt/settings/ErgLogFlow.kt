package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether ERG logging is on; off by default. */
class ErgLogFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes to upstream anew; nothing is cached between collectors.
        upstream.collect { collector.emit(it[SettingsStore.ERG_LOG] ?: false) }
    }
}
