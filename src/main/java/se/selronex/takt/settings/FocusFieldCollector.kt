package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.metrics.Field

class FocusFieldCollector(private val collector: FlowCollector<Field>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[SettingsStore.FOCUS_FIELD]
        // Matches the exact enum name, so renaming a Field entry resets saved choices to RATE.
        val field = stored?.let { name -> Field.entries.firstOrNull { it.name == name } }
                ?: Field.RATE
        collector.emit(field)
    }
}
