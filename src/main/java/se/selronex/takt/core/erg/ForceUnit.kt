package se.selronex.takt.core.erg

/** Force unit for UI display. */
enum class ForceUnit(val label: String, private val perLbs: Double) {
    LBS("lbs", 1.0),
    /**
     * Newtons per pound-force; fromLbs multiplies by it.
     */
    N("N", 4.448222);

    /** Convert a force value in lbs into this unit. */
    fun fromLbs(v: Double): Double = v * perLbs
}
