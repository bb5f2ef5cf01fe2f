package se.selronex.takt.record

import kotlinx.coroutines.sync.withLock

/**
 * Bridges the erg source's link onto the recorder: while recording, each emission re-publishes,
 * and a CONNECTED link first retries the erg programming.
 */
internal suspend fun SessionRecorder.collectErgLink(ergSource: ErgSource) {
    ergSource.link.collect { link ->
        mutex.withLock {
            if (recording) {
                // Retry runs before publish under the same lock, so recording cannot change
                // between them.
                if (link == ErgLink.CONNECTED) retryProgram()
                publish(clock.nowMillis())
            }
        }
    }
}
