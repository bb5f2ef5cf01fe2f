package se.selronex.takt.hr

import se.selronex.takt.settings.SensorKind

/** A sensor seen by [SensorScanner]: its address, advertised name if any, and what it is. */
data class ScannedDevice(
    val address: String,
    val name: String?,
    val kind: SensorKind,
)
