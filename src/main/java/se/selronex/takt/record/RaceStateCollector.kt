package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.race.RacePhase

internal class RaceStateCollector(
    private val service: RecordingService,
    private val activeRace: RaceRecorder,
) : FlowCollector<RaceState> {
    /**
     * Every state is published first, so the DONE state is already published before the service is
     * told the race ended.
     */
    override suspend fun emit(value: RaceState) {
        RecordingController.publishRace(value)
        if (value.phase == RacePhase.DONE) {
            service.onRaceDone(activeRace)
        }
    }
}
