package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BatteryBannerDismissedFlow(private val source: Flow<Preferences>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key means the banner was never dismissed, so default to false.
        source.collect { prefs -> collector.emit(prefs[SettingsStore.BATTERY_BANNER_DISMISSED] ?: false) }
    }
}
