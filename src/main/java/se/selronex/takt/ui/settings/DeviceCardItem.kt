package se.selronex.takt.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Passes the serial and firmware strings to DeviceCard unchanged.
 */
private class DeviceCardItem(
    private val ergSerial: String,
    private val ergFirmware: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        DeviceCard(ergSerial, ergFirmware)
    }
}
