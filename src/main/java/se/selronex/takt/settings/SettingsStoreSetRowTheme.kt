/*
 * Persists the row theme as its name string under ROW_THEME, replacing any earlier one.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRowTheme(value: RowTheme) {
    set(SettingsStore.ROW_THEME, value.name)
}
