package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import se.selronex.takt.core.stroke.AccelSample

/**
 * How the boat moves: a stream of raw accelerometer samples, gravity included.
 */
public interface AccelSource {
    /**
     * Emits samples stamped on the [Clock.nowNanos] time base while collected.
     */
    public fun samples(): Flow<AccelSample>
}
