/*
 * Work is either a distance in meters or a duration in milliseconds.
 */
package se.selronex.takt.core.piece

sealed interface Work {
    data class Distance(val meters: Int) : Work
    data class Time(val millis: Long) : Work
}
