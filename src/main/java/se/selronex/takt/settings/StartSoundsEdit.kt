/*
 * Records the start-sounds on/off flag directly as a Boolean in a preferences edit.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun startSoundsEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[SettingsStore.START_SOUNDS] = value
}
