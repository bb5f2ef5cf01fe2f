package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.metrics.SpeedUnit

class SpeedUnitCollector(
    private val collector: FlowCollector<SpeedUnit>,
) : FlowCollector<Preferences> {
    /**
     * Matching is by exact, case-sensitive enum name, so renaming an entry makes stored values
     * read back as MPS.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or unknown stored names fall back to MPS.
        val unit = value[SettingsStore.SPEED_UNIT]
            ?.let { name -> SpeedUnit.entries.firstOrNull { it.name == name } }
            ?: SpeedUnit.MPS
        collector.emit(unit)
    }
}
