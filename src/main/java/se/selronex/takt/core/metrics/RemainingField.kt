package se.selronex.takt.core.metrics

import se.selronex.takt.core.piece.DurationText
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.Remaining
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.piece.workOrNull

// Single source of truth for the "remaining" readout: a workout rest countdown, a piece rest
// countdown, or the running piece's remaining metres / time. Inputs are plain values so this
// stays pure.
object RemainingField {
    private const val MILLIS_PER_SECOND = 1_000L
    private const val NEAR_END_METERS = 20
    private const val NEAR_END_SECONDS = 5
    private const val NO_VALUE = "--"
    private val NONE = RemainingValue(NO_VALUE, nearEnd = false)

    fun of(
        piece: PieceState,
        spec: PieceSpec?,
        remaining: Remaining?,
        workoutRestEndsAt: Long?,
        nowMillis: Long,
    ): RemainingValue {
        // A workout rest between pieces takes precedence over the piece's own state.
        if (workoutRestEndsAt != null) return millis(workoutRestEndsAt - nowMillis)
        return when (piece) {
            is PieceState.Rest -> millis(piece.endsAt - nowMillis)
            is PieceState.Running -> running(piece, spec, remaining, nowMillis)
            else -> NONE
        }
    }

    private fun running(
        piece: PieceState.Running,
        spec: PieceSpec?,
        remaining: Remaining?,
        nowMillis: Long,
    ): RemainingValue {
        val meters = remaining?.meters
        if (meters != null) {
            // Metres win over millis when both are set. nearEnd starts below 20 m.
            return RemainingValue(Grouping.thousands(meters), nearEnd = meters < NEAR_END_METERS)
        }
        // With no remaining metres or millis, the readout is "--".
        val left = remaining?.millis ?: return NONE
        // A timed block counts down from its own duration since the block started.
        val time = spec?.workOrNull as? Work.Time ?: return millis(left)
        // A timed block is counted from blockStartMillis, not remaining.millis. For example, a
        // 60,000 ms block started 45,500 ms ago gives 14,500 ms, which shows as 15 s.
        return millis(time.millis - (nowMillis - piece.blockStartMillis))
    }

    private fun millis(left: Long): RemainingValue {
        // Round up to whole seconds so the display only reads 0 once time is up.
        val seconds = ((left.coerceAtLeast(0L) + 999L) / MILLIS_PER_SECOND).toInt()
        return RemainingValue(DurationText.format(seconds), nearEnd = seconds < NEAR_END_SECONDS)
    }
}
