/*
 * Persists the force unit as its name string under FORCE_UNIT, so reading back needs that name.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

import se.selronex.takt.core.erg.ForceUnit

internal fun MutablePreferences.setForceUnit(value: ForceUnit) {
    set(SettingsStore.FORCE_UNIT, value.name)
}
