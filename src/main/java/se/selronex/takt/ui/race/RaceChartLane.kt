package se.selronex.takt.ui.race

import androidx.compose.ui.graphics.Color

/** Eine Bahn im Chart mit ihrem Verlauf. */
data class RaceChartLane(val name: String, val color: Color, val points: List<RaceChartPoint>)
