/*
 * Writes the boolean flag under ERG_LOG, replacing whatever value was stored before.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setErgLog(value: Boolean) {
    set(SettingsStore.ERG_LOG, value)
}
