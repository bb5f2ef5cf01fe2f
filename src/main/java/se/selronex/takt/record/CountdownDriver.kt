package se.selronex.takt.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives a repeating countdown Job in [scope].
 *
 * Owns the Job directly. This class encapsulates the launch-once guard (don't
 * cancel and relaunch a live Job — that would restart the countdown) and the
 * cancel-blindly semantics of [cancel].
 *
 * NOT thread-safe. All calls (`ensure`, `clear`, `cancel`) must come from the same
 * coroutine to serialise the `Job?` check-then-set against itself.
 */
internal class CountdownDriver(
    private val scope: CoroutineScope,
) {
    private var job: Job? = null

    /**
     * Launch the countdown Job if [active] and it isn't already running.
     *
     * The Job repeatedly calls [step] and waits the returned number of milliseconds.
     * It ends when:
     * - its scope is no longer active (e.g. after [cancel]),
     * - [step] returns null.
     */
    fun ensure(active: () -> Boolean, step: suspend () -> Long?) {
        if (!active()) return
        // A live Job is left alone, because relaunching it would restart the countdown. A Job that
        // ended after step returned null is relaunched.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // A null from step ends the loop. The Job then goes inactive, so the next ensure
                // can start a fresh one.
                val waitMillis = step() ?: break
                delay(waitMillis)
            }
        }
    }

    /** Reset the Job reference without cancelling it, so a fresh countdown can start. */
    fun clear() {
        // If the old Job is still live, it keeps running, and the next ensure launches a second
        // Job beside it.
        job = null
    }

    /** Cancel unconditionally. */
    fun cancel() {
        job?.cancel()
        job = null
    }
}
