/*
 * Copies the last erg serial and firmware into preferences; a null argument leaves that key's
 * previous value untouched.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setErgLastInfo(serial: String?, firmware: String?) {
    serial?.let { set(SettingsStore.ERG_LAST_SERIAL, it) }
    firmware?.let { set(SettingsStore.ERG_LAST_FIRMWARE, it) }
}
