/*
 * Calls onLink for the lane on every link emission, ignoring the emitted value.
 */
package se.selronex.takt.record

internal suspend fun RaceRecorder.collectLinks(lane: RaceRecorder.Lane) {
    lane.source.link.collect { onLink(lane) }
}
