/*
 * Stores the demo-still flag in a preferences edit, overwriting any earlier value.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDemoStill(value: Boolean) {
  this[SettingsStore.DEMO_STILL] = value
}
