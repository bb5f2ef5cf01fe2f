/*
 * Persists the metronome mode as its name string under LAST_METRONOME, replacing the earlier one.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

import se.selronex.takt.core.piece.MetronomeMode

internal fun MutablePreferences.setLastMetronome(value: MetronomeMode) {
    set(SettingsStore.LAST_METRONOME, value.name)
}
