package se.selronex.takt.settings

import kotlinx.serialization.Serializable

/**
 * One saved device: which [SensorKind] it serves, its platform [address],
 * and the human-readable [name].
 */
@Serializable
data class SavedDevice(
    val kind: SensorKind,
    val address: String,
    val name: String,
)
