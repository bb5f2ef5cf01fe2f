package se.selronex.takt.record

import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.race.LaneSnapshot

/** [RaceState] per lane. */
data class RaceLaneState(
    val address: String,
    val name: String,
    val kind: ErgKind,
    val link: ErgLink,
    val snapshot: LaneSnapshot,
)
