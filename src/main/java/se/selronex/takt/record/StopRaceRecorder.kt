package se.selronex.takt.record

/** Coroutine body of `RecordingService.stopRace`. */
internal suspend fun stopRaceRecorder(current: RaceRecorder) {
    // Suspends until stop() returns; the start paths join this job before starting again.
    current.stop()
}
