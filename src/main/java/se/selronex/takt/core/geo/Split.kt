package se.selronex.takt.core.geo

import java.util.Locale
import kotlin.math.roundToLong

/** Pace over a fixed distance derived from speed (m/s). */
object Split {

    /** No displayable split below this speed — noise while stationary. */
    const val MIN_SPEED_MPS = 0.5

    private const val SECONDS_PER_MINUTE = 60

    private const val SINGLE_DIGIT_LIMIT = 10

    /** Standard 500 m split time in seconds, or null when there is no usable speed. */
    fun secondsPer500(speedMps: Double?): Double? = secondsPer(speedMps, SplitDistance.METERS.toDouble())

    fun secondsPer(speedMps: Double?, distanceM: Double): Double? {
        // 4.0 m/s gives 125 s per 500 m, shown as "2:05". Below 0.5 m/s the result is null and
        // shows "--:--".
        if (speedMps == null || speedMps < MIN_SPEED_MPS) return null
        return distanceM / speedMps
    }

    /** Formats seconds as m:ss (e.g. 120.0 → "2:00"), or "--:--" when unusable. */
    fun format(seconds: Double?): String {
        if (seconds == null || seconds.isInfinite() || seconds.isNaN() || seconds < 0) return "--:--"
        // Rounding happens before the split into minutes, so 59.6 becomes "1:00", never "0:60".
        val total = seconds.roundToLong()
        return String.format(Locale.ROOT, "%d:%02d", total / SECONDS_PER_MINUTE, total % SECONDS_PER_MINUTE)
    }

    /** Speaking-clock rendering of the same value — "2 oh 3" reads cleanly, "2 03" does not. */
    fun spoken(seconds: Double): String {
        // Unusable values give an empty string here, unlike the "--:--" from format.
        if (seconds.isInfinite() || seconds.isNaN() || seconds < 0) return ""
        val total = seconds.roundToLong()
        val minutes = total / SECONDS_PER_MINUTE
        val rest = total % SECONDS_PER_MINUTE
        val spokenSeconds = when {
            rest == 0L -> "flat"
            // 123 s reads "2 oh 3", 120 reads "2 flat", and 135 reads "2 15".
            rest < SINGLE_DIGIT_LIMIT -> "oh $rest"
            else -> "$rest"
        }
        return "$minutes $spokenSeconds"
    }
}
