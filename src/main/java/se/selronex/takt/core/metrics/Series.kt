package se.selronex.takt.core.metrics

/**
 * One metric over a session: the sample times in millis and the matching `values`, kept as
 * parallel arrays.
 */
class Series(
    val timesMillis: LongArray,
    val values: FloatArray,
) {
    /**
     * Taken from values alone; callers keep timesMillis the same length.
     */
    val size: Int get() = values.size
}
