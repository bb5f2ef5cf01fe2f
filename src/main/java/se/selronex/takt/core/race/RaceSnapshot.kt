package se.selronex.takt.core.race

/**
 * One display snapshot, ranked by race distance. [elapsedMillis] = since go (frozen at the
 * finish/stop). Pure interpretation, no clocks: all ticking is driven by millis from outside.
 */
data class RaceSnapshot(
    val elapsedMillis: Long,
    val lanes: List<LaneSnapshot>,
)
