/*
 * Writes the announce-splits flag into a preferences edit, replacing any earlier value.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAnnounceSplits(value: Boolean) {
  this[SettingsStore.ANNOUNCE_SPLITS] = value
}
