package se.selronex.takt.record

/** Runs the countdown that ends at [endsAt]. */
internal suspend fun RaceRecorder.goCountdown(endsAt: Long) = runCountdown(endsAt)
