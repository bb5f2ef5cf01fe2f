package se.selronex.takt.ui.session

import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.SplitEntity
import se.selronex.takt.data.entities.TrackPointEntity

/** A loaded session with its pieces, track points and splits, bundled for the detail screen. */
data class DetailState(
    val session: SessionEntity,
    val pieces: List<PieceWithBlocks>,
    val points: List<TrackPointEntity>,
    val splits: List<SplitEntity> = emptyList(),
)
