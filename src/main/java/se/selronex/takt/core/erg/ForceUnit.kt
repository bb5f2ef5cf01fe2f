package se.selronex.takt.core.erg

/** One pound-force in newtons (lbs→N factor). */
private const val NEWTONS_PER_LBF = 4.448222

/** Force unit for UI display. */
enum class ForceUnit(val label: String, private val perLbs: Double) {
    LBS("lbs", 1.0),
    /**
     * Newtons per pound-force; fromLbs multiplies by it.
     */
    N("N", NEWTONS_PER_LBF);

    /** Convert a force value in lbs into this unit. */
    fun fromLbs(v: Double): Double = v * perLbs
}
