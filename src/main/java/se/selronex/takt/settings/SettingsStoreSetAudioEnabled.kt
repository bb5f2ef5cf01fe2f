/*
 * Stores the audio-enabled flag in a preferences edit, overwriting any previous value.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAudioEnabled(value: Boolean) {
  this[SettingsStore.AUDIO_ENABLED] = value
}
