package se.selronex.takt.ui.race

import java.util.Locale
import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.ui.row.FieldFormat

/**
 * Shared race formatting for the clock and the goal.
 */
object RaceFormat {

    /** [millis] as `m:ss.t` — tenths of a second. */
    fun time(millis: Long): String {
        // Negative input reads as 0, and the time is truncated to tenths, not rounded. For
        // example, 125_432 ms gives 1254 tenths and prints as "2:05.4".
        val tenths = millis.coerceAtLeast(0) / TENTHS_DIVISOR
        return "%d:%02d.%d".format(Locale.ROOT, tenths / TENTHS_PER_SECOND / SECONDS_PER_MINUTE, (tenths / TENTHS_PER_SECOND) % SECONDS_PER_MINUTE, tenths % TENTHS_PER_SECOND)
    }

    fun goal(goal: RaceGoal): String =
        when (goal) {
            is RaceGoal.Distance -> FieldFormat.formatDistance(goal.meters.toDouble())
            is RaceGoal.Time -> FieldFormat.formatTime(goal.millis)
        }

    /** A stored goal, from its type and value columns. */
    fun goal(type: String, value: Long): String =
        goal(if (type == GOAL_TYPE_TIME) RaceGoal.Time(value) else RaceGoal.Distance(value.toInt()))

    /**
     * Any stored type other than this string is read as a distance goal.
     */
    const val GOAL_TYPE_TIME = "TIME"

    private const val TENTHS_PER_SECOND = 10L
    private const val TENTHS_DIVISOR = 100L
    private const val SECONDS_PER_MINUTE = 60L
}
