/*
 * Overwrites the ERG_LAST_USED entry with the given address string, unchecked and unchanged.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setErgLastUsed(address: String) {
    set(SettingsStore.ERG_LAST_USED, address)
}
