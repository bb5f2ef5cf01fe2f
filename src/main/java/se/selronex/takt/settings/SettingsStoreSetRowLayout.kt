package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

import se.selronex.takt.core.metrics.Field

/**
 * Flattens the field list into one string of each field's name, joined by SettingsStore.SEPARATOR,
 * list order kept, under ROW_LAYOUT.
 */
internal fun MutablePreferences.setRowLayout(value: List<Field>) {
    set(SettingsStore.ROW_LAYOUT, value.joinToString(SettingsStore.SEPARATOR) { it.name })
}
