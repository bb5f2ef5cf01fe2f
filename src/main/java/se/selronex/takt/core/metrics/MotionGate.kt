package se.selronex.takt.core.metrics

// Pure "the boat is actually moving" state machine for auto-pause / resume. Feed the clock, each
// stroke, and each tick's speed estimate; it returns the transition to apply (or null while the
// state is unchanged) — the caller applies the actual pause / resume.
//
// Policy: any stroke while paused resumes immediately, as does a speed at/above [minSpeedMps].
// While running, a stroke resets the stillness timer; only a [stillMillis] gap with no stroke AND
// a speed below [minSpeedMps] (or no speed at all) pauses.
class MotionGate(
    startMillis: Long,
    val stillMillis: Long = 6_000L,
    val minSpeedMps: Double = 1.0,
) {
    var paused = false
        private set
    /**
     * Starting from startMillis means a session with no stroke yet still waits a full stillMillis
     * before pausing.
     */
    private var lastStrokeMillis = startMillis

    fun onStroke(nowMillis: Long): MotionTransition? {
        lastStrokeMillis = nowMillis
        return if (paused) resume(nowMillis) else null
    }

    // A null speed counts as not moving.
    fun onTick(nowMillis: Long, speedMps: Double?): MotionTransition? {
        val moving = speedMps != null && speedMps >= minSpeedMps
        if (paused && moving) return resume(nowMillis)
        // The gap test is inclusive: with the defaults, starting at 0 with no stroke, a tick at
        // 6000 ms below 1.0 m/s pauses.
        if (!paused && !moving && nowMillis - lastStrokeMillis >= stillMillis) {
            paused = true
            return MotionTransition.PAUSE
        }
        return null
    }

    private fun resume(nowMillis: Long): MotionTransition {
        paused = false
        // Restarting the stillness window here stops a speed-triggered resume from re-pausing on
        // the next slow tick because of an old stroke time.
        lastStrokeMillis = nowMillis
        return MotionTransition.RESUME
    }
}
