package se.selronex.takt.ui.stroke

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import se.selronex.takt.ui.theme.RowPalette

private const val RECENT_ALPHA = 0.35f

// Semantics flags so tests can check what a chart draws.
val HasZeroLine = SemanticsPropertyKey<Boolean>("HasZeroLine")
var SemanticsPropertyReceiver.hasZeroLine by HasZeroLine

val DrawsCurrent = SemanticsPropertyKey<Boolean>("DrawsCurrent")
var SemanticsPropertyReceiver.drawsCurrent by DrawsCurrent

/** The y range for a frame: fitted to the typical stroke, else the newest of the last ten
 *  strokes, else the current stroke, else the raw trace. No data → null. */
fun chartRange(frame: StrokeFrame): ClosedFloatingPointRange<Float>? {
    val values = frame.typical
        ?: frame.lastTen.lastOrNull()
        ?: frame.current?.value?.takeIf { it.isNotEmpty() }
        ?: frame.raw.value.takeIf { it.isNotEmpty() }
        ?: return null
    val yRange = StrokeFrame.yRange(values)
    // A flat trace (every sample one value) has zero y-span, which would degenerate the
    // point mapping below to NaN; pad it out so the line draws mid-canvas.
    return if (yRange.endInclusive - yRange.start > 0f) yRange
           else (yRange.start - 1f)..(yRange.endInclusive + 1f)
}

/** The typical stroke and the current stroke over a dashed zero line; draws nothing without a range. */
@Composable
fun LiveChart(
    frame: StrokeFrame,
    range: ClosedFloatingPointRange<Float>?,
    palette: RowPalette,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier
            .clipToBounds()
            .semantics { hasZeroLine = range != null },
    ) {
        // Draws nothing here when hasZeroLine was set false.
        val yRange = range ?: return@Canvas
        zeroLine(yRange, palette)
        frame.typical?.let {
            line(evenPhases(it.size), it, yRange, palette.strokeTypical, width = 3.dp.toPx())
        }
        drawCurrentStroke(frame, yRange, palette)
    }
}

/** The raw value trace over the last `RAW_WINDOW_NANOS`, on the frame's chart range.
 *  Catch events are short tick lines at the bottom, at their sample time. */
@Composable
fun RawChart(
    frame: StrokeFrame,
    palette: RowPalette,
    modifier: Modifier = Modifier,
) {
    val range = chartRange(frame)
    Canvas(
        modifier
            .clipToBounds()
            .semantics { hasZeroLine = range != null },
    ) {
        if (range == null) return@Canvas
        zeroLine(range, palette)
        val raw = frame.raw
        if (raw.timeNanos.isEmpty()) return@Canvas
        val windowStart = raw.timeNanos.last() - RAW_WINDOW_NANOS
        // Newest sample maps to x = 1 and one 4 s earlier to 0; a sample 1 s before the newest
        // lands at 0.75. Older samples get negative x and are cut off by clipToBounds.
        val xs = FloatArray(raw.timeNanos.size) { (raw.timeNanos[it] - windowStart).toFloat() / RAW_WINDOW_NANOS }
        line(xs, raw.value, range, palette.value.copy(alpha = 0.25f), width = 1.dp.toPx())
        for (caughtAt in raw.catchNanos) {
            // Same time-to-phase mapping as the trace, scaled to pixels directly because ticks
            // skip point() and its vertical padding.
            val x = (caughtAt - windowStart).toFloat() / RAW_WINDOW_NANOS * size.width
            drawLine(
                color = palette.value.copy(alpha = TICK_ALPHA),
                start = Offset(x, size.height * 0.9f),
                end = Offset(x, size.height),
                strokeWidth = 2.dp.toPx(),
            )
        }
    }
}

/** The last ten strokes, faded, behind the current stroke. */
@Composable
fun LastTenChart(
    frame: StrokeFrame,
    range: ClosedFloatingPointRange<Float>?,
    palette: RowPalette,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier
            .clipToBounds()
            .semantics {
                hasZeroLine = range != null
                // Mirrors drawCurrentStroke's early returns, so the flag is true only when the
                // current stroke is drawn.
                drawsCurrent = frame.current?.value?.isNotEmpty() == true
            },
    ) {
        val yRange = range ?: return@Canvas
        zeroLine(yRange, palette)
        for (stroke in frame.lastTen) {
            line(
                evenPhases(stroke.size),
                stroke,
                yRange,
                palette.label.copy(alpha = RECENT_ALPHA),
                width = 2.dp.toPx(),
            )
        }
        drawCurrentStroke(frame, yRange, palette)
    }
}

/** Evenly spaced 0..1 phase values for a sample array, in input order — the chart's x axis. */
fun evenPhases(n: Int): FloatArray =
    FloatArray(n) { if (n > 1) it.toFloat() / (n - 1) else 0f }

/** Maps a phase-value pair onto the canvas and connects consecutive samples with a line. */
fun DrawScope.line(xs: FloatArray, ys: FloatArray, range: ClosedFloatingPointRange<Float>, color: Color, width: Float) {
    // A single sample gives no segment; drawCurrentStroke still marks it with its dot.
    if (xs.size < 2) return
    val path = Path()
    // ys is indexed by xs, so it must hold at least xs.size values.
    for (i in xs.indices) {
        val point = point(xs[i], ys[i], range)
        if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
    }
    drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round))
}

/** Maps a phase (0..1) and a value in [range] to canvas coordinates, with a small vertical padding. */
fun DrawScope.point(x: Float, y: Float, range: ClosedFloatingPointRange<Float>): Offset {
    // A zero span divides to NaN or infinity, so callers must pass a range with nonzero span, as
    // chartRange does.
    val span = range.endInclusive - range.start
    val padding = size.height * 0.05f
    // Canvas y grows downward, so range.start maps to the bottom padding edge. With height 100
    // (padding 5) and range 0..10, a value of 5 lands at 100 - 5 - 0.5 * 90 = 50.
    return Offset(x * size.width, size.height - padding - ((y - range.start) / span) * (size.height - padding * 2))
}

// The current stroke with a dot on its newest sample.
private fun DrawScope.drawCurrentStroke(
    frame: StrokeFrame,
    range: ClosedFloatingPointRange<Float>,
    palette: RowPalette,
) {
    val current = frame.current ?: return
    if (current.value.isEmpty()) return
    line(current.phase, current.value, range, palette.strokeCurrent, width = 3.dp.toPx())
    // Drawn even when the stroke has one sample, so a just-started stroke still shows up.
    val dot = point(current.phase.last(), current.value.last(), range)
    drawCircle(palette.strokeCurrent, radius = 6.dp.toPx(), center = dot)
}

private const val RAW_WINDOW_NANOS = 4_000_000_000L

fun DrawScope.zeroLine(range: ClosedFloatingPointRange<Float>, palette: RowPalette) {
    // When zero lies outside the range, the line falls past the padded area and may be clipped out
    // of view.
    val left = point(0f, 0f, range)
    val right = point(1f, 0f, range)
    drawLine(
        color = palette.label.copy(alpha = ZERO_ALPHA),
        start = left,
        end = right,
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
    )
}

private const val ZERO_ALPHA = 0.4f
private const val TICK_ALPHA = 0.4f
