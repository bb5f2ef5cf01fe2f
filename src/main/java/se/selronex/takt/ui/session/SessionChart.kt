package se.selronex.takt.ui.session

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.core.metrics.Series
import se.selronex.takt.core.piece.DurationText
import java.util.Locale
import kotlin.math.roundToInt

private const val BLOCK_ALPHA = 0.3f
private const val MILLIS_PER_MINUTE = 60_000.0

/** Width of the value-label gutter beside each lane. */
private const val GUTTER_DP = 44
private const val LANE_HEIGHT_DP = 72
private const val LINE_WIDTH = 3f

/**
 * The "Result" section: a single shared time axis with one lane per
 * per-sample series the session has, each with its own y-scale.
 *
 * Lanes share the x-axis (0..[tMax]) and are shaded behind with the
 * session's blocks.
 */
@Composable
fun SessionChart(
    rate: Series?,
    heartRate: Series?,
    split: Series?,
    blocks: List<LongRange>,
    modifier: Modifier = Modifier,
    power: Series? = null,
    /** Whether the split lane uses the 1000 m split label instead of the default one. */
    bike: Boolean = false,
) {
    // With no series the whole section is skipped, even when blocks exist.
    if (rate == null && heartRate == null && split == null && power == null) return
    // Each present series needs at least one sample, since last() throws on an empty list. The
    // floor of 1 keeps every x division below defined when all times are zero.
    val tMax = maxOf(
        rate?.timesMillis?.last() ?: 0L,
        heartRate?.timesMillis?.last() ?: 0L,
        split?.timesMillis?.last() ?: 0L,
        power?.timesMillis?.last() ?: 0L,
        blocks.maxOfOrNull { it.last } ?: 0L,
    ).coerceAtLeast(1L)
    // Computed once and shared by every lane so all shading matches.
    val blockColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = BLOCK_ALPHA)

    SectionCard(stringResource(R.string.session_section_result)) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (rate != null) {
                Lane(
                    SessionChartTags.RATE,
                    stringResource(R.string.session_chart_rate), rate, tMax, blocks,
                    blockColor, MaterialTheme.colorScheme.tertiary,
                    inverted = false, format = ::formatWhole,
                )
            }
            if (heartRate != null) {
                Lane(
                    SessionChartTags.HEART_RATE,
                    stringResource(R.string.session_chart_heart_rate), heartRate, tMax, blocks,
                    blockColor, MaterialTheme.colorScheme.error,
                    inverted = false, format = ::formatWhole,
                )
            }
            if (split != null) {
                Lane(
                    SessionChartTags.SPLIT,
                    stringResource(if (bike) R.string.session_chart_split_1000 else R.string.session_chart_split), split, tMax, blocks,
                    blockColor, MaterialTheme.colorScheme.primary,
                    inverted = true, format = ::formatSplit,
                )
            }
            if (power != null) {
                Lane(
                    SessionChartTags.POWER,
                    stringResource(R.string.session_chart_power), power, tMax, blocks,
                    blockColor, MaterialTheme.colorScheme.secondary,
                    inverted = false, format = ::formatWhole,
                )
            }
            TimeAxis(tMax)
        }
    }
}

/**
 * One series' lane with its own full-height y-scale on the chart's shared
 * x-axis: plot area and min/max value gutter side by side.
 */
@Composable
private fun Lane(
    testTag: String,
    label: String,
    series: Series,
    tMax: Long,
    blocks: List<LongRange>,
    blockColor: Color,
    color: Color,
    inverted: Boolean,
    format: (Float) -> String,
) {
    // Throws on empty values, like last() above.
    val min = series.values.min()
    val max = series.values.max()
    // A flat series gets a span of 1, so every point normalizes to 0. That draws a flat line along
    // the floor, or along the top edge for an inverted lane.
    val span = (max - min).takeIf { it > 0f } ?: 1f
    Column(Modifier.fillMaxWidth().testTag(testTag)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = color)
        Row(Modifier.fillMaxWidth().height(LANE_HEIGHT_DP.dp)) {
            Canvas(Modifier.weight(1f).fillMaxHeight()) {
                // Shade the session's blocks behind the trace.
                for (range in blocks) {
                    // Blocks map onto the same x-scale as the traces. For example, 60_000..120_000
                    // with tMax 240_000 on a 400 px canvas spans x 100..200.
                    val startX = size.width * range.first / tMax
                    val endX = size.width * range.last / tMax
                    drawRect(
                        color = blockColor,
                        topLeft = Offset(startX, 0f),
                        size = Size((endX - startX).coerceAtLeast(1f), size.height),
                    )
                }
                val line = Path()
                // Assumes timesMillis has at least as many entries as values. Points are joined in
                // list order, so times should be ascending.
                series.values.forEachIndexed { index, value ->
                    val x = size.width * series.timesMillis[index] / tMax
                    // Inverted lanes draw higher values lower.
                    val normalized = (value - min) / span
                    // Canvas y grows downward, so 1 - normalized puts the maximum at the top edge.
                    // For example, values 10..30 on a 72 px lane put 20 at y = 36.
                    val y = (if (inverted) normalized else 1f - normalized) * size.height
                    if (index == 0) line.moveTo(x, y) else line.lineTo(x, y)
                }
                drawPath(line, color, style = Stroke(width = LINE_WIDTH))
            }
            Column(
                Modifier.width(GUTTER_DP.dp).fillMaxHeight().padding(start = 4.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // Top label is the lane's top edge, bottom label its floor:
                // max/min normally, flipped for an inverted lane.
                Text(
                    format(if (inverted) min else max),
                    color = color,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    format(if (inverted) max else min),
                    color = color,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Three labels at 0, half and full span, each rounded to whole minutes. A 25-minute session reads
 * 0, 13, 25.
 */
@Composable
private fun TimeAxis(tMax: Long) {
    // Kept as a Double so the midpoint isn't truncated. For example, 1_500_000 ms gives 25.0, with
    // a midpoint of 12.5.
    val minutes = tMax / MILLIS_PER_MINUTE
    Row(
        Modifier
            .fillMaxWidth()
            // Pad past the gutter so the three labels sit evenly under the
            // plot area itself rather than spilling into the value-label
            // column's width.
            .padding(top = 4.dp, end = GUTTER_DP.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        listOf(0.0, minutes / 2, minutes).forEach { m ->
            Text(
                stringResource(R.string.session_chart_minutes, formatWhole(m.toFloat())),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Locale.ROOT so the numbers don't depend on the device locale.
private fun formatWhole(value: Float): String = String.format(Locale.ROOT, "%.0f", value)
/**
 * Rounded to whole seconds first, so 119.6 is formatted as 120.
 */
private fun formatSplit(seconds: Float): String = DurationText.format(seconds.roundToInt())
