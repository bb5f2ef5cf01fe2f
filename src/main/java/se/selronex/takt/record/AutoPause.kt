package se.selronex.takt.record

import se.selronex.takt.core.metrics.MotionGate
import se.selronex.takt.core.metrics.MotionTransition
import se.selronex.takt.core.metrics.SegmentStats

/**
 * Auto-pause for a recording, over a [MotionGate]: pauses the outing when the boat has stopped and
 * resumes it on the next stroke or once it moves again. Returns the transition so the recorder can
 * apply it to an open piece too. While auto-pause is off nothing pauses, and a pause it left
 * behind is lifted.
 */
class AutoPause(
    startMillis: Long,
    private val gate: MotionGate = MotionGate(startMillis),
) {
    fun onStroke(now: Long, enabled: Boolean, outing: SegmentStats): MotionTransition? =
        // The gate only pauses while enabled, so a stroke can only lift a pause.
        apply(gate.onStroke(now), now, outing)

    fun onTick(now: Long, speed: Double?, enabled: Boolean, outing: SegmentStats): MotionTransition? = when {
        enabled -> apply(gate.onTick(now, speed), now, outing)
        // Turned off while paused: a stroke's worth of motion lifts the pause.
        gate.paused -> apply(gate.onStroke(now), now, outing)
        else -> null
    }

    private fun apply(transition: MotionTransition?, now: Long, outing: SegmentStats): MotionTransition? {
        when (transition) {
            MotionTransition.PAUSE -> outing.pause(now)
            MotionTransition.RESUME -> outing.resume(now)
            null -> Unit
        }
        return transition
    }
}
