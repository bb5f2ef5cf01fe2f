package se.selronex.takt.record

// Publishes every state of the active race and tells the service once the race is done.
internal class RaceStateWatcher(
    private val activeRace: RaceRecorder,
    private val service: RecordingService,
) {
    /**
     * Suspends for as long as the race's state flow keeps emitting.
     */
    suspend fun run() {
        activeRace.state.collect(RaceStateCollector(service, activeRace))
    }
}
