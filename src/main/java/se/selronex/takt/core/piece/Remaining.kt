/*
 * Holds a remaining distance in meters and time in milliseconds, each nullable.
 */
package se.selronex.takt.core.piece

data class Remaining(val meters: Int?, val millis: Long?)
