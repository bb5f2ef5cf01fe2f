package se.selronex.takt.record

import se.selronex.takt.core.race.RacePhase

// Publishes every state of the active race and tells the service once the race is done.
internal class RaceStateWatcher(
    private val activeRace: RaceRecorder,
    private val service: RecordingService,
) {
    /**
     * Suspends for as long as the race's state flow keeps emitting.
     */
    suspend fun run() {
        // Every state is published first, so the DONE state is already published before the
        // service is told the race ended.
        activeRace.state.collect { value ->
            RecordingController.publishRace(value)
            if (value.phase == RacePhase.DONE) {
                service.onRaceDone(activeRace)
            }
        }
    }
}
