/*
 * Flattens the field list into one string of each field's name, joined by SettingsStore.SEPARATOR,
 * list order kept, under ERG_ROW_LAYOUT.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

import se.selronex.takt.core.metrics.Field

internal fun MutablePreferences.setErgRowLayout(value: List<Field>) {
    set(SettingsStore.ERG_ROW_LAYOUT, value.joinToString(SettingsStore.SEPARATOR) { it.name })
}
