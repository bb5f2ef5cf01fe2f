package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector

/** Stores the latest [RecorderOptions] on the recording service. */
internal class CurrentOptionsCollector(private val service: RecordingService) : FlowCollector<RecorderOptions> {
    override suspend fun emit(options: RecorderOptions) {
        // Each emission overwrites the previous options; only the latest is kept.
        service.currentOptions = options
    }
}
