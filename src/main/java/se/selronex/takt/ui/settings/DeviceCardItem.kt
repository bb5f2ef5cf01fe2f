package se.selronex.takt.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Passes the serial and firmware strings to DeviceCard unchanged.
 */
internal class DeviceCardItem(
    private val ergSerial: String,
    private val ergFirmware: String,
) {
    @Composable
    fun LazyItemScope.Item() {
        DeviceCard(ergSerial, ergFirmware)
    }
}
