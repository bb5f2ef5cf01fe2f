/*
 * Stores the demo-source flag in a preferences edit, replacing any prior value.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDemoSource(value: Boolean) {
  this[SettingsStore.DEMO_SOURCE] = value
}
