/*
 * Persists the chosen audio fields as one string built from their enum names.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences
import se.selronex.takt.core.metrics.Field

internal fun MutablePreferences.setAudioFields(value: Set<Field>) {
  // Names are joined with SettingsStore.SEPARATOR in the set's own iteration order.
  this[SettingsStore.AUDIO_FIELDS] = value.joinToString(SettingsStore.SEPARATOR) { it.name }
}
