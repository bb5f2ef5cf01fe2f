package se.selronex.takt.core.geo

/** Accumulates track distance by summing gaps between consecutive fixes; the first fix adds 0. */
class DistanceAccumulator {

    private var last: Fix? = null

    var totalMeters: Double = 0.0
        private set

    fun add(fix: Fix): Double {
        val previous = last
        val gap = if (previous == null) 0.0
        else GeoMath.distanceMeters(previous.lat, previous.lon, fix.lat, fix.lon)
        // Nothing is filtered here: every fix passed in becomes the next reference point.
        last = fix
        totalMeters += gap
        return gap
    }
}
