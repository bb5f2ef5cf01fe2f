package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A heart-rate feed: [bpm] emits samples while a device is held, and
 * [connected] tells whether one is.
 */
public interface HeartRateSource {
    public fun bpm(): Flow<Int>
    /**
     * True while a device is held; bpm emits only then.
     */
    public val connected: StateFlow<Boolean>
}
