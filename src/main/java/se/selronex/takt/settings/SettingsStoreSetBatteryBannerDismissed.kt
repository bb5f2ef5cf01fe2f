/*
 * Records whether the battery banner was dismissed, as a Boolean preference.
 */
package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBatteryBannerDismissed(value: Boolean) {
  this[SettingsStore.BATTERY_BANNER_DISMISSED] = value
}
