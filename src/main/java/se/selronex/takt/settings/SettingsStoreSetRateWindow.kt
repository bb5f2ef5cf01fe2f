package se.selronex.takt.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the integer under RATE_WINDOW as given; no range check happens here.
 */
internal fun MutablePreferences.setRateWindow(value: Int) {
    set(SettingsStore.RATE_WINDOW, value)
}
