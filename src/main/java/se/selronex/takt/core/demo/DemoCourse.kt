package se.selronex.takt.core.demo

import se.selronex.takt.core.geo.Fix
import kotlin.math.cos
import kotlin.math.sin

/**
 * A straight constant-heading course for the mock run. Times are elapsed millis from the start of the course.
 *
 * One instance per recording: successive [fixAt] calls MUST advance monotonically from the start.
 */
class DemoCourse(
    private val startLat: Double = 59.34,
    private val startLon: Double = 18.082,
    headingDeg: Double = 90.0,
    private val startTimeMillis: Long = 0L,
) {
    private val heading = Math.toRadians(headingDeg)
    private var distanceM = 0.0
    private var lastElapsed: Long? = null

    fun fixAt(elapsedMillis: Long, speedMps: Double): Fix {
        // Distance is integrated from the time since the previous call, so the first fix sits
        // exactly at the start; an earlier time than the last one moves the boat backwards.
        lastElapsed?.let { distanceM += speedMps * (elapsedMillis - it) / 1000.0 }
        lastElapsed = elapsedMillis
        val lat = startLat + Math.toDegrees(distanceM * cos(heading) / EARTH_RADIUS_M)
        // A degree of longitude shrinks by cos(latitude), taken at the start only; e.g. 1000 m
        // east at 59.34° is about 0.0176°.
        val lon = startLon + Math.toDegrees(distanceM * sin(heading) / (EARTH_RADIUS_M * cos(Math.toRadians(startLat))))
        return Fix(startTimeMillis + elapsedMillis, lat, lon, null, speedMps, ACCURACY_M)
    }

    private companion object {
        // Horizontal accuracy reported with every fix.
        const val ACCURACY_M = 4.0f
        const val EARTH_RADIUS_M = 6_371_008.8
    }
}
