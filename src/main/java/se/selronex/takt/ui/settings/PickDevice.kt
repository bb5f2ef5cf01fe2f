/*
 * Stores a device picked from a scan in settings, routed by its sensor kind.
 */
package se.selronex.takt.ui.settings

import se.selronex.takt.hr.ScannedDevice
import se.selronex.takt.settings.SensorKind

internal suspend fun SettingsViewModel.pickDevice(
    device: ScannedDevice,
    name: String,
) {
    // The caller-given name is saved with the address, not one taken from the scan.
    when (device.kind) {
        SensorKind.HEART_RATE -> settings.setHrDevice(device.address, name)
        SensorKind.ERG -> settings.addErg(device.address, name)
    }
}
