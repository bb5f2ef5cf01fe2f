/*
 * Draws a fixed-height chart of a session's track points as two lines, split and stroke rate, over
 * time. Each point becomes a Sample holding its time offset from the first point, a split derived
 * from its speed, and its rate. The code builds the split range with ChartRange.clipped and the
 * rate range as a plain min/max, then passes both to ChartScaling. It then draws gridlines, the
 * two series and the min/max labels, in that order. drawSeries has ChartSegments.split break the
 * nullable values into index runs, then draws each run as a path, or as a dot when the run holds
 * one index.
 */
package se.selronex.takt.ui.session

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.selronex.takt.core.geo.Split
import se.selronex.takt.data.entities.TrackPointEntity
import se.selronex.takt.ui.row.FieldFormat

/**
 * Split (/500, lower is faster) and stroke rate lines over time. The split axis range is
 * clipped so out-of-band points don't stretch it; discontinuous segments are not connected.
 * Rate is a secondary line against a right-hand axis.
 */
@Composable
internal fun SplitRateChart(
    points: List<TrackPointEntity>,
    splitColor: Color,
    rateColor: Color,
    gridColor: Color,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier.fillMaxWidth().height(200.dp)) {
        // An empty list returns here, before points.first() and samples.last() are reached, since
        // both throw on an empty list.
        if (points.isEmpty()) return@Canvas
        // Times are offsets from the first point, which is why tMin is 0. For example, timestamps
        // 1000 and 4000 become t values 0 and 3000.
        val startMillis = points.first().timeMillis
        val samples =
            points.map { point ->
                Sample(
                    t = point.timeMillis - startMillis,
                    split = Split.secondsPer500(point.speedMps),
                    rate = point.rateSpm,
                )
            }
        val splitValues = samples.mapNotNull { it.split }
        val rateValues = samples.mapNotNull { it.rate }
        // The zero pair keeps ChartScaling constructible when clipped returns null; split lines
        // and labels are still guarded below by splitValues.isNotEmpty().
        val splitRange = ChartRange.clipped(splitValues) ?: (0.0 to 0.0)
        val splitMin = splitRange.first
        val splitMax = splitRange.second
        // A rate of 0 is only a placeholder when no point has a rate; the rate series and labels
        // are skipped in that case.
        val rateMin = rateValues.minOrNull() ?: 0
        val rateMax = rateValues.maxOrNull() ?: 0
        val scaling =
            ChartScaling(
                width = size.width,
                height = size.height,
                padding = PADDING_PX,
                tMin = 0L,
                tMax = samples.last().t,
                splitMin = splitMin,
                splitMax = splitMax,
                rateMin = rateMin,
                rateMax = rateMax,
            )

        // Gridlines.
        repeat(GRID_LINES + 1) { i ->
            val y = (size.height - 2 * PADDING_PX) * i / GRID_LINES + PADDING_PX
            // GRID_LINES + 1 lines span the padded plot area evenly. With a height of 200 px, they
            // sit at y 40, 70, 100, 130 and 160.
            drawLine(gridColor, Offset(PADDING_PX, y), Offset(size.width - PADDING_PX, y))
        }

        // Split is drawn before rate, so the rate line paints over it where they cross.
        if (splitValues.isNotEmpty()) {
            drawSeries(samples, scaling, splitColor) { s -> s.split?.let { scaling.ySplit(it) } }
        }
        if (rateValues.isNotEmpty()) {
            drawSeries(samples, scaling, rateColor) { s -> s.rate?.let { scaling.yRate(it) } }
        }

        val labelStyle = TextStyle(fontSize = LABEL_SIZE_SP.sp)
        if (splitValues.isNotEmpty()) {
            // Split labels go in the left padding at the y of the range ends, so they mark the
            // clipped range rather than the raw extremes.
            drawText(textMeasurer, FieldFormat.formatSplit(splitMin), Offset(0f, scaling.ySplit(splitMin)), labelStyle.copy(color = splitColor))
            drawText(textMeasurer, FieldFormat.formatSplit(splitMax), Offset(0f, scaling.ySplit(splitMax)), labelStyle.copy(color = splitColor))
        }
        if (rateValues.isNotEmpty()) {
            // Rate labels start 4 px right of the plot area's right edge, inside the right
            // padding.
            drawText(
                textMeasurer,
                rateMax.toString(),
                Offset(size.width - PADDING_PX + 4f, scaling.yRate(rateMax)),
                labelStyle.copy(color = rateColor),
            )
            drawText(
                textMeasurer,
                rateMin.toString(),
                Offset(size.width - PADDING_PX + 4f, scaling.yRate(rateMin)),
                labelStyle.copy(color = rateColor),
            )
        }
    }
}

private fun DrawScope.drawSeries(
    samples: List<Sample>,
    scaling: ChartScaling,
    color: Color,
    y: (Sample) -> Float?,
) {
    // Each entry is a pixel y coordinate, or null where the sample lacks that value.
    val values = samples.map(y)
    // Each segment yields indices into samples, so one index both locates the time and the value.
    ChartSegments.split(values.map { it?.toDouble() })
        .forEach { segment ->
            if (segment.count() == 1) {
                // Isolated point: a dot, so it still shows up.
                val i = segment.first
                val x = scaling.x(samples[i].t)
                drawCircle(color, radius = DOT_RADIUS, center = Offset(x, values[i] ?: 0f))
            } else {
                val path = Path()
                segment.forEachIndexed { i, index ->
                    val x = scaling.x(samples[index].t)
                    // A null value adds nothing to the path.
                    val value = values[index] ?: return@forEachIndexed
                    // Each segment starts with moveTo, so separate segments are never joined by a
                    // line.
                    if (i == 0) path.moveTo(x, value) else path.lineTo(x, value)
                }
                drawPath(path, color, style = Stroke(width = LINE_WIDTH))
            }
        }
}

/**
 * The plot area is inset by this many pixels on every side, which leaves room for the axis labels.
 */
private const val PADDING_PX = 40f

private const val LINE_WIDTH = 3f

private const val LABEL_SIZE_SP = 10

private const val GRID_LINES = 4

private const val DOT_RADIUS = 4f
