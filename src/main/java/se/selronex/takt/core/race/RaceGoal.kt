/*
 * Sets what a race is run to: a whole-meter distance or a duration in millis.
 */
package se.selronex.takt.core.race

sealed interface RaceGoal {
    data class Distance(val meters: Int) : RaceGoal
    data class Time(val millis: Long) : RaceGoal
}
