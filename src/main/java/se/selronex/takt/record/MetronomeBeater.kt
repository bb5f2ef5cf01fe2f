package se.selronex.takt.record

import android.os.SystemClock

import kotlinx.coroutines.delay

import se.selronex.takt.core.piece.Metronome

internal class MetronomeBeater(
    private val service: RecordingService,
) : suspend (Metronome?) -> Unit {
    override suspend fun invoke(metronome: Metronome?) {
        // No metronome → no beater. collectLatest cancels any in-flight beater
        // the moment a new value arrives, so this also tears down when the
        // flow goes null.
        if (metronome == null) return

        // Each beat is anchored to the ideal grid (firstBeat + n × intervalMs)
        // instead of a plain `delay(intervalMs)` per beat, so the time spent
        // beating does not accumulate as tempo drift.
        val intervalMs = 60_000L / metronome.spm
        // Example: spm 24 gives 60_000 / 24 = 2500 ms. The first beat fires one interval after
        // start.
        var nextBeatMs = SystemClock.elapsedRealtime() + intervalMs
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // If we're more than a full interval behind, re-anchor to now
            // rather than firing a burst of late beats.
            if (nextBeatMs < now - intervalMs) {
                nextBeatMs = now
            }
            // A 1 ms floor makes an overdue beat still suspend, so collectLatest can cancel
            // between beats.
            val sleepMs = (nextBeatMs - now).coerceAtLeast(1L)
            delay(sleepMs)
            service.beat(metronome)
            // Advancing from the scheduled time, not from now, keeps later beats on the grid.
            nextBeatMs += intervalMs
        }
    }
}
