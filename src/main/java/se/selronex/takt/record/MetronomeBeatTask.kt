package se.selronex.takt.record

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class MetronomeBeatTask(
    private val created: SessionRecorder,
    private val service: RecordingService,
) {
    suspend fun run() {
        // Beat along with the metronome that is active for the recorder's
        // state. Each new value cancels the in-flight beater (collectLatest),
        // so metronome changes take effect immediately.
        created.state.map(MetronomeSchedule::active).distinctUntilChanged()
            .collectLatest(MetronomeBeater(service))
    }
}
