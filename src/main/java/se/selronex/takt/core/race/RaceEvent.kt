/*
 * Signals either one lane finishing, with its time in millis, or the whole race ending.
 */
package se.selronex.takt.core.race

sealed interface RaceEvent {
    data class LaneFinished(val lane: String, val millis: Long) : RaceEvent
    data object RaceFinished : RaceEvent
}
