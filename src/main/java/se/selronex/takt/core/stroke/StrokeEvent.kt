package se.selronex.takt.core.stroke

/**
 * A recognised stroke.
 *
 * @property timeNanos when the trough is centred (ns, monotonic).
 * @property amplitude the trough depth.
 */
data class StrokeEvent(val timeNanos: Long, val amplitude: Float)
