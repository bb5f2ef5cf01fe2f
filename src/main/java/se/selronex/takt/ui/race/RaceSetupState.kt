package se.selronex.takt.ui.race

import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.ui.piece.SetupState

/** The erg race configurator's state: which ergs race, over what goal, and the start countdown.
 *  [ergs] mirror the paired ergs; [selected] are the lanes that will race. The goal is typed into
 *  a distance or time field; the countdown defaults to 5 s. [canStart] needs ≥[MIN_LANES] lanes
 *  and a valid goal. Goal ranges come from [SetupState]. */
data class RaceSetupState(
    val ergs: List<SavedDevice> = emptyList(),
    val selected: Set<String> = emptySet(),
    /** True for a metreage goal, false for a seconds time-cap. */
    val goalIsDistance: Boolean = true,
    /** The typed goal values; null when unset. */
    val distanceMeters: Int? = DEFAULT_DISTANCE_M,
    val timeSeconds: Int? = DEFAULT_TIME_SECONDS,
    /** True when the time field holds a malformed value; a time goal is then not valid. */
    val timeMalformed: Boolean = false,
    /** The start countdown in seconds. */
    val countdownSeconds: Int = DEFAULT_COUNTDOWN_SECONDS,
) {
    /** The lanes that will race, in the order of [ergs]. */
    val addresses: List<String> get() = ergs.map { it.address }.filter { it in selected }
    /**
     * Counts only selected addresses still present in ergs, so a stale selection never makes up
     * the two lanes.
     */
    val enoughErgs: Boolean get() = addresses.size >= MIN_LANES
    /** The configured goal (metres or millis), or null when the active field is unset or out of
     *  range, or the time field is malformed. */
    fun goal(): RaceGoal? {
        return if (goalIsDistance) {
            // Only the active field is checked, so a bad time value never blocks a distance goal,
            // and the reverse.
            distanceMeters?.takeIf { it in SetupState.DISTANCE_RANGE }?.let { RaceGoal.Distance(it) }
        } else {
            timeSeconds?.takeIf { it in SetupState.TIME_SECONDS_RANGE && !timeMalformed }?.let {
                // The Long constant keeps the product from overflowing Int: 600 s becomes 600000
                // ms.
                RaceGoal.Time(it * MILLIS_PER_SECOND)
            }
        }
    }

    /**
     * Same checks as start() in the view model, so the button state matches what start() accepts.
     */
    fun canStart(): Boolean = enoughErgs && goal() != null

    companion object {
        private const val MILLIS_PER_SECOND = 1000L
        const val MIN_LANES = 2
        const val DEFAULT_DISTANCE_M = 2000
        const val DEFAULT_TIME_SECONDS = 600
        /** Default start countdown in seconds. */
        const val DEFAULT_COUNTDOWN_SECONDS = 5
        /** Number of demo lanes added when the demo source is on. */
        const val DEMO_LANES = 2
        /** The start-countdown steps in seconds. */
        val COUNTDOWNS = listOf(3, 5, 10)
    }
}
