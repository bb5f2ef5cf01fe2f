/*
 * Stores the audio stroke interval exactly as given, with no range check.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAudioEveryStrokes(value: Int) {
  this[SettingsStore.AUDIO_EVERY_STROKES] = value
}
