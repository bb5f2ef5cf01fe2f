package se.selronex.takt.record

/**
 * Suspends until the lane's sample flow completes or the caller is cancelled.
 */
internal suspend fun RaceRecorder.collectSamples(lane: RaceRecorder.Lane) {
    lane.source.samples().collect(SampleCollector(this, lane))
}
