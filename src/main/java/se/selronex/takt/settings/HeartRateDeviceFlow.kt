package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The saved heart-rate sensor, or null when no address is saved. A missing name falls back to
 * the address.
 */
class HeartRateDeviceFlow(private val upstream: Flow<Preferences>) : Flow<SavedDevice?> {
    override suspend fun collect(collector: FlowCollector<SavedDevice?>) {
        // The address alone decides presence: a name saved without an address still emits null.
        // Each upstream emission builds a new SavedDevice.
        upstream.collect { prefs ->
            collector.emit(
                prefs[SettingsStore.HR_ADDRESS]?.let { address ->
                    SavedDevice(SensorKind.HEART_RATE, address, prefs[SettingsStore.HR_NAME] ?: address)
                },
            )
        }
    }
}
