package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The demo source's rate, clamped to [DEMO_RATE_RANGE]; 24 when unset. */
class DemoRateFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect {
            // Only a stored value is clamped, to the nearest bound; the 24 fallback skips the
            // clamp.
            collector.emit(it[SettingsStore.DEMO_RATE]?.coerceIn(DEMO_RATE_RANGE) ?: SettingsStore.DEFAULT_DEMO_RATE)
        }
    }
}
