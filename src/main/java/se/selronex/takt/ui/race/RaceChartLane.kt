package se.selronex.takt.ui.race

import androidx.compose.ui.graphics.Color

/** One lane in the chart, with its progress. */
data class RaceChartLane(val name: String, val color: Color, val points: List<RaceChartPoint>)
