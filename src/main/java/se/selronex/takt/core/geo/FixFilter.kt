package se.selronex.takt.core.geo

/**
 * Rejects fixes before they reach distance/metrics: low accuracy, non-monotonic timestamps, and
 * teleport-brief speeds. Stateful — it compares each candidate to the last *accepted* fix.
 */
class FixFilter(
    val maxAccuracyM: Float = 20f,
    val maxSpeedMps: Double = 10.0,
    val maxConsecutiveSpeedRejections: Int = 5,
) {
    private var last: Fix? = null
    private var consecutiveSpeedRejections = 0

    fun accept(fix: Fix): Boolean {
        // An accuracy rejection leaves the reference fix and the speed-rejection count untouched.
        if (fix.accuracyM > maxAccuracyM) return false

        val previous = last
        if (previous != null) {
            val dtSec = (fix.timeMillis - previous.timeMillis) / 1000.0
            // Duplicate or earlier timestamps are rejected, which also keeps the division below
            // away from zero.
            if (dtSec <= 0.0) return false
            val impliedSpeed = GeoMath.distanceMeters(previous.lat, previous.lon, fix.lat, fix.lon) / dtSec
            // A genuine jump is brief; a fix that stays too fast for several beats is real (or the
            // judge is wrong), not a teleport. [last] is never updated on rejection, so the gate
            // would otherwise stay shut forever and freeze distance on an upward fix error.
            if (impliedSpeed > maxSpeedMps && !shouldRecover()) return false
        }

        // Only an accepted fix resets the count, so other rejections between fast fixes do not
        // break the run.
        consecutiveSpeedRejections = 0
        last = fix
        return true
    }

    private fun shouldRecover(): Boolean {
        // With the default of 5, five too-fast fixes in a row are rejected and the sixth is
        // accepted.
        if (consecutiveSpeedRejections >= maxConsecutiveSpeedRejections) return true
        consecutiveSpeedRejections++
        return false
    }
}
