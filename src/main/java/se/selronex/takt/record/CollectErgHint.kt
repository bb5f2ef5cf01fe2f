package se.selronex.takt.record

import kotlinx.coroutines.sync.withLock

/**
 * Bridges the erg source's advisory hint onto the recorder: while recording, each hint emits a
 * full publish, mirroring the link flow.
 */
internal suspend fun SessionRecorder.collectErgHint(ergSource: ErgSource) {
    ergSource.hint.collect {
        // The hint value itself is unused; it only triggers a publish while recording.
        mutex.withLock { if (recording) publish(clock.nowMillis()) }
    }
}
