package se.selronex.takt.ui.settings

import se.selronex.takt.hr.ScannedDevice

/** Merges a new scan result into the running list, keeping the named form on an address tie. */
object DeviceListMerger {
    fun merge(list: List<ScannedDevice>, device: ScannedDevice): List<ScannedDevice> {
        val existing = list.firstOrNull { it.address == device.address }
        // New addresses are appended, so list order follows first sighting.
        if (existing == null) return list + device
        // Replace an unnamed entry with the named one for the same address.
        if (existing.name == null && device.name != null) {
            return list.map { if (it.address == device.address) device else it }
        }
        // Otherwise the earlier entry stays, even when a later report has a different name.
        return list
    }
}
