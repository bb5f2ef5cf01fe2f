package se.selronex.takt.ui.session

import se.selronex.takt.core.metrics.StrokeSample
import se.selronex.takt.core.metrics.TrackSample

/**
 * The chart working set: strokes, track points, block ranges and the pace distance, grouped into one value.
 */
internal data class ChartInputs(
    val strokes: List<StrokeSample>,
    val points: List<TrackSample>,
    val blocks: List<LongRange>,
    val paceDistanceM: Double,
)
