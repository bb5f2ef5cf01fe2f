package se.selronex.takt.record

import kotlinx.coroutines.Job

import se.selronex.takt.erg.ErgHub

internal class EndRaceTailStopper(
    private val previous: Job?,
    private val service: RecordingService,
    private val hub: ErgHub,
) {
    // Stop the hub once any teardown still running has finished.
    suspend fun run() {
        // A null previous job means no teardown is pending, so stopping starts at once.
        previous?.join()
        service.hubStopper(hub)
    }
}
