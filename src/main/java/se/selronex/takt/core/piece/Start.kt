package se.selronex.takt.core.piece

import kotlin.math.abs

data class Start(val countdownSeconds: Int?) {
    companion object {
        val FIRST_STROKE = Start(null)
        val NOW = Start(0)
        /**
         * In nearest, minBy keeps the first of tied options. For example, 4 gives 3 rather than 5,
         * and any negative gives 3.
         */
        val OPTIONS: List<Int?> = listOf(null, 3, 5, 10)

        // Snaps a countdown to the closest offered option; null and 0 map to their own presets.
        fun nearest(seconds: Int?): Start = when (seconds) {
            null -> FIRST_STROKE
            0 -> NOW
            else -> Start(OPTIONS.filterNotNull().minBy { abs(it - seconds) })
        }
    }
}
