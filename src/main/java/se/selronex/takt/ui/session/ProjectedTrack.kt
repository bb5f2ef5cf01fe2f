package se.selronex.takt.ui.session

import androidx.compose.ui.geometry.Offset

/**
 * Result of projecting a GPS track: the projected `points` together with
 * their `left`/`top`/`right`/`bottom` bounds.
 */
data class ProjectedTrack(
    val points: List<Offset>,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
