package se.selronex.takt.record

import android.os.SystemClock

/**
 * The recorder's two clocks: wall time for what is stored, and a monotonic time on the
 * sensor-event time base for what is measured between samples.
 */
public interface Clock {
    /** Wall-clock milliseconds since the Unix epoch. */
    public fun nowMillis(): Long

    /** Monotonic nanoseconds on the same base as SensorEvent.timestamp. */
    public fun nowNanos(): Long
}

/** The phone's clocks: System.currentTimeMillis and SystemClock.elapsedRealtimeNanos. */
public object AndroidClock : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()

    override fun nowNanos(): Long = SystemClock.elapsedRealtimeNanos()
}
