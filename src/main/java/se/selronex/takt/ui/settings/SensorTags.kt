package se.selronex.takt.ui.settings

/** Test tags of the sensors section. */
object SensorTags {
    /** The row of the saved erg at [address]. */
    fun row(address: String): String = "sensor:$address"
}
