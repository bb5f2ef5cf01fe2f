package se.selronex.takt.record

/**
 * Collects [SessionRecorder.state] for as long as the calling scope lives; never returns
 * normally.
 */
internal suspend fun RecordingService.collectRecorderState(created: SessionRecorder) {
    // Suspends here until the calling scope is cancelled; code after this call never runs.
    created.state.collect(RecorderStateCollector(service = this))
}
