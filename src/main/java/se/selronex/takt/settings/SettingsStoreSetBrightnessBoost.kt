/*
 * Stores the brightness-boost flag in a preferences edit, overwriting any previous value.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBrightnessBoost(value: Boolean) {
  this[SettingsStore.BRIGHTNESS_BOOST] = value
}
