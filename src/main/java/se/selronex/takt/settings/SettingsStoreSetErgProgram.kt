/*
 * Writes the boolean flag under ERG_PROGRAM, replacing whatever value was stored before.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setErgProgram(value: Boolean) {
    set(SettingsStore.ERG_PROGRAM, value)
}
