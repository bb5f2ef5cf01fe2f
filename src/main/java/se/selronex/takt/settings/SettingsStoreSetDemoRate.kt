/*
 * Stores the demo rate, clamping input outside DEMO_RATE_RANGE to its nearest bound.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDemoRate(value: Int) {
  this[SettingsStore.DEMO_RATE] = value.coerceIn(DEMO_RATE_RANGE)
}
