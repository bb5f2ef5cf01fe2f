package se.selronex.takt.core.stroke

/** Raw samples over a time span together with the catch times inside it.
 *
 *  [timeNanos] and [value] are the samples; [catchNanos] are the detected catches. */
class RawTrace(
    val timeNanos: LongArray,
    val value: FloatArray,
    val catchNanos: LongArray,
)
