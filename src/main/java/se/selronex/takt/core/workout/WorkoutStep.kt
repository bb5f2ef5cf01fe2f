package se.selronex.takt.core.workout

import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Start

/**
 * One step of a chained [Workout]: a piece followed by a rest of [restSeconds].
 */
data class WorkoutStep(
    val spec: PieceSpec,
    val restSeconds: Int,
    val start: Start,
    val metronome: MetronomeMode,
) {
    init {
        // Zero is allowed, meaning a rest of zero seconds; a negative value makes construction
        // throw IllegalArgumentException.
        require(restSeconds >= 0) { "restSeconds must not be negative" }
    }
}
