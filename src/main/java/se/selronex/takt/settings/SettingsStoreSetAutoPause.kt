/*
 * Stores the auto-pause flag in a preferences edit, replacing any prior value.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAutoPause(value: Boolean) {
  this[SettingsStore.AUTO_PAUSE] = value
}
