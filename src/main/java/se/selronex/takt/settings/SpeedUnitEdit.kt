/*
 * Records a speed unit in a preferences edit, stored as its enum constant name.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences
import se.selronex.takt.core.metrics.SpeedUnit

internal fun speedUnitEdit(preferences: MutablePreferences, value: SpeedUnit) {
    preferences[SettingsStore.SPEED_UNIT] = value.name
}
