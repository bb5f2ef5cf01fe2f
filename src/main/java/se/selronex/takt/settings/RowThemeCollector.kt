package se.selronex.takt.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RowThemeCollector(private val collector: FlowCollector<RowTheme>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[SettingsStore.ROW_THEME]
        // Unknown or renamed stored names fall back to DARK, same as a missing key.
        val theme = stored?.let { name -> RowTheme.entries.firstOrNull { it.name == name } }
                ?: RowTheme.DARK
        collector.emit(theme)
    }
}
