package se.selronex.takt.record

/**
 * Suspends until the lane's sample flow completes or the caller is cancelled.
 */
internal suspend fun RaceRecorder.collectSamples(lane: RaceRecorder.Lane) {
    // Each sample of the lane goes to the recorder, in flow order.
    lane.source.samples().collect { sample -> onSample(lane, sample) }
}
