package se.selronex.takt.core.workout

import se.selronex.takt.core.piece.PieceSpec

/**
 * A named sequence of [WorkoutStep]s. An open piece can't be one step of a chain.
 */
data class Workout(val id: Long, val name: String, val steps: List<WorkoutStep>) {
    init {
        // Checked at construction, so every Workout instance holds only non-open steps.
        require(steps.all { it.spec !is PieceSpec.Open }) {
            "A workout step cannot be an open piece"
        }
    }
}
