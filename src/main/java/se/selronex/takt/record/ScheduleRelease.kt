package se.selronex.takt.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/** The delay before the release program is armed. */
internal const val PROGRAM_RELEASE_DELAY_MS = 15_000L

/**
 * Waits out the release delay, then — under [SessionRecorder.mutex] —
 * clears the erg program and launches the release for [source].
 *
 * The mutex is taken only once the delay has elapsed. Nothing is armed if
 * recording has stopped or [scope] is no longer active by then.
 */
internal suspend fun SessionRecorder.scheduleRelease(
    scope: CoroutineScope,
    source: ErgSource,
) {
    delay(PROGRAM_RELEASE_DELAY_MS)
    mutex.withLock {
        // Rechecked after the 15-second wait, since recording may have stopped or the scope been
        // cancelled meanwhile.
        if (!recording || !scope.isActive) return
        // Cleared in the same locked step that launches the release.
        ergProgram = null
        launchErg { releaseSafely(source) }
    }
}
