package se.selronex.takt.core.geo

/** Split distance in meters. */
object SplitDistance {
    /**
     * secondsPer500 divides by this value, so changing it changes every split it returns.
     */
    const val METERS = 500
}
