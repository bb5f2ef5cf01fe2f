package se.selronex.takt.record

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock

import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.diag.Diag

/**
 * Waits for the previous push, then re-programs the lane if the race is still armed with a
 * committed countdown. A push that finishes after GO marks the lane as restarted after GO.
 */
internal suspend fun RaceRecorder.reprogramIfStarted(previous: Job?, lane: RaceRecorder.Lane) {
    // Waiting for the previous push keeps pushes to one lane from overlapping.
    previous?.join()
    // The phase and countdown check and the programming flag happen in one locked step.
    val started = mutex.withLock {
        (machine.phase == RacePhase.ARMED && countdownEndsAt != null).also { live ->
            if (live) lane.programming = true
        }
    }
    if (!started) {
        Diag.i("RaceRecorder", "Skipping the re-program of ${lane.device.name}, the race has started")
        return
    }
    // Programming runs outside the lock, so the phase is read again afterwards; GO may have
    // happened meanwhile.
    val ok = program(lane)
    mutex.withLock {
        lane.programming = false
        when (machine.phase) {
            RacePhase.ARMED -> if (ok) lane.programmed = true
            RacePhase.RUNNING -> {
                Diag.w("RaceRecorder", "The re-program of ${lane.device.name} finished after GO, " +
                    "rebasing the lane on the PM's new zero")
                lane.programmed = ok
                lane.restartedAfterGo = ok
            }
            else -> Unit
        }
    }
}
