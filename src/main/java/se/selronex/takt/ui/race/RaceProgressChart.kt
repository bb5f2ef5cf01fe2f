/*
 * Draws a live race progress chart in Compose, with one polyline per lane that has samples, a
 * right-hand gutter of distance labels, a row of three time labels below, and a legend. One
 * maximum time and one maximum distance are computed first, across all lanes with samples. Both
 * the Canvas scaling and the axis labels use these same values, so the labels match the plotted
 * scale. A lane with no samples is not drawn but still appears in the legend.
 */
package se.selronex.takt.ui.race

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.ui.row.FieldFormat
import java.util.Locale

/** Height of the chart area. */
private const val CHART_HEIGHT_DP = 180

/** Reserved gutter at the right edge for the outside distance axis labels. */
private const val GUTTER_DP = 56

/**
 * This is in pixels, because it is passed to Stroke as a raw float and not converted from dp.
 */
private const val LINE_WIDTH = 3f

/** Milliseconds per minute for the x-axis conversion. */
private const val MILLIS_PER_MINUTE = 60_000.0

/**
 * Live race progress: x = elapsed time, y = distance. One line per lane that has samples;
 * the legend lists every lane. Overtaking = lines crossing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RaceProgressChart(lanes: List<RaceChartLane>, modifier: Modifier = Modifier) {
    // Lanes with no points are dropped here, so the maxOf calls below never run on an empty list,
    // which would throw.
    val withData = lanes.filter { it.points.isNotEmpty() }
    // The floor of 1 keeps the divisions in the Canvas from dividing by zero. With no data, or
    // with all samples at t=0, maxT becomes 1 ms and each time label formats to 0.0.
    val maxT = withData.maxOfOrNull { lane -> lane.points.maxOf { it.tMillis } }?.coerceAtLeast(1L) ?: 1L
    // The distance gets the same floor. If the furthest sample is 0.4 m, maxD becomes 1.0, and the
    // top label is formatted from 1.0.
    val maxD = withData.maxOfOrNull { lane -> lane.points.maxOf { it.distanceM } }?.coerceAtLeast(1.0) ?: 1.0

    Column(
        modifier = modifier.fillMaxWidth().testTag(RaceChartTags.CHART),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(CHART_HEIGHT_DP.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the canvas all the width left after the fixed-width gutter.
            Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
                withData.forEach { lane ->
                    val path = Path()
                    // Points are joined in list order, not sorted here. The first point starts a
                    // new subpath with moveTo.
                    lane.points.forEachIndexed { i, p ->
                        val x = size.width * p.tMillis / maxT
                        // Canvas y grows downward, so distance is flipped: maxD maps to the top
                        // edge and 0 to the bottom. With a height of 180 px, half of maxD gives y
                        // = 90.
                        val y = (size.height * (1.0 - p.distanceM / maxD)).toFloat()
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(path, color = lane.color, style = Stroke(width = LINE_WIDTH))
                }
            }
            // SpaceBetween pins the maxD label to the top and the zero label to the bottom, which
            // matches the flipped y mapping.
            Column(
                modifier = Modifier.width(GUTTER_DP.dp).fillMaxHeight().padding(start = 4.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = FieldFormat.formatDistance(maxD),
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = FieldFormat.formatDistance(0.0),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The end padding equals the gutter width, so the time labels span only the canvas and not
        // the distance label column.
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = GUTTER_DP.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            val maxMinutes = maxT / MILLIS_PER_MINUTE
            // The three ticks sit at the start, the midpoint and the end. For example, maxT 120000
            // ms gives 0.0, 1.0 and 2.0. Locale.ROOT keeps the period as the decimal separator
            // whatever the device locale.
            listOf(0.0, maxMinutes / 2.0, maxMinutes).forEach { minutes ->
                Text(
                    text = stringResource(
                        R.string.race_chart_minutes,
                        String.format(Locale.ROOT, "%.1f", minutes),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // This iterates every lane, not withData, so lanes with no samples still get a legend
            // entry.
            lanes.forEach { lane ->
                Row(
                    modifier = Modifier.testTag(RaceChartTags.LEGEND),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(lane.color, CircleShape),
                    )
                    Text(text = lane.name, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
