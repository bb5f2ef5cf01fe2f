package se.selronex.takt.record

/**
 * Suspends until the lane's link flow completes or the caller is cancelled.
 */
internal suspend fun RaceRecorder.collectLinks(lane: RaceRecorder.Lane) {
    lane.source.link.collect(LinkCollector(this, lane))
}
