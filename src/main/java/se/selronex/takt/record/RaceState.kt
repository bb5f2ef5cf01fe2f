/*
 * Bundles a race's phase, elapsed time, optional countdown end, goal, optional id and per-lane
 * states into one value.
 */
package se.selronex.takt.record

import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.core.race.RacePhase

data class RaceState(
    val phase: RacePhase,
    val elapsedMillis: Long,
    val countdownEndsAt: Long?,
    val lanes: List<RaceLaneState>,
    val goal: RaceGoal,
    val raceId: Long?,
)
