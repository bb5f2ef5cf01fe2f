package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.erg.ForceUnit

class ForceUnitCollector(
    private val collector: FlowCollector<ForceUnit>,
) : FlowCollector<Preferences> {
    /**
     * Matching is by exact, case-sensitive enum name, so renaming an entry makes stored values
     * read back as N.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or unknown stored names fall back to N.
        val unit = value[SettingsStore.FORCE_UNIT]
            ?.let { name -> ForceUnit.entries.firstOrNull { it.name == name } }
            ?: ForceUnit.N
        collector.emit(unit)
    }
}
