/*
 * Saves only the chosen field's name string under FOCUS_FIELD, not the field object itself.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

import se.selronex.takt.core.metrics.Field

internal fun MutablePreferences.setFocusField(value: Field) {
    set(SettingsStore.FOCUS_FIELD, value.name)
}
