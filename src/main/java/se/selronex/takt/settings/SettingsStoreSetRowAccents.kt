package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the boolean flag under ROW_ACCENTS, replacing whatever value was stored before.
 */
internal fun MutablePreferences.setRowAccents(value: Boolean) {
    set(SettingsStore.ROW_ACCENTS, value)
}
