package se.selronex.takt.ui.race

import androidx.compose.ui.unit.TextUnit

/** Textgrößen einer Bahnzeile. */
private data class LaneTextSizes(val distance: TextUnit, val name: TextUnit, val stats: TextUnit, val stacked: Boolean)
