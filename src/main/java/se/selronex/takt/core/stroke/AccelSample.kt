package se.selronex.takt.core.stroke

/** One raw accelerometer reading.
 *
 *  @param timeNanos Sample timestamp in nanoseconds. */
data class AccelSample(
    val timeNanos: Long,
    val x: Float,
    val y: Float,
    val z: Float,
)
