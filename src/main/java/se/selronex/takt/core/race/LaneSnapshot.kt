/*
 * One lane's race state at an instant, where pace, stroke rate and finish time may be null.
 */
package se.selronex.takt.core.race

data class LaneSnapshot(
    val lane: String,
    val position: Int,
    val distanceM: Double,
    val paceSec: Double?,
    val strokeRate: Int?,
    val gapM: Double,
    val finishMillis: Long?,
    val falseStart: Boolean,
    val sampled: Boolean,
)
