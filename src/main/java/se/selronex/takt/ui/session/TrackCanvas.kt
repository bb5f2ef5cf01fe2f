/*
 * Draws a recorded track as a line on a Compose canvas, fitted and centred inside padded bounds.
 * TrackCanvas records its pixel size through onSizeChanged. It recomputes the projection with
 * projectTrack whenever the points, size or density change, then draws the result and also
 * attaches it to the semantics node. projectTrack drops points that lack coordinates, flattens
 * latitude and longitude onto a plane, scales both axes uniformly and centres the shape. Until the
 * first size report the size is zero, so no projection exists and nothing is drawn.
 */
package se.selronex.takt.ui.session

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import se.selronex.takt.data.entities.TrackPointEntity
import kotlin.math.cos
import kotlin.math.min

internal const val TRACK_CANVAS_TAG = "track-canvas"

/**
 * Carries the computed projection on the canvas's semantics node, so the drawn coordinates and
 * bounds can be read without inspecting pixels.
 */
internal val TrackCanvasProjection = SemanticsPropertyKey<ProjectedTrack>("TrackCanvasProjection")

internal var SemanticsPropertyReceiver.trackCanvasProjection by TrackCanvasProjection

private val PADDING: Dp = 8.dp
private val TRACK_COLOR = Color(0xFF1E88E5)
private val START_COLOR = Color(0xFF2E7D32)
private val END_COLOR = Color(0xFFC62828)
private val STROKE_WIDTH: Dp = 3.dp
private val DOT_RADIUS: Dp = 5.dp

@Composable
fun TrackCanvas(
    points: List<TrackPointEntity>,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Starts at zero, so the first projection is null until onSizeChanged reports a real size and
    // triggers recomposition.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val projection =
        remember(points, size, density) {
            projectTrack(
                trackPoints = points,
                width = size.width.toFloat(),
                height = size.height.toFloat(),
                padding = with(density) { PADDING.toPx() },
            )
        }

    Canvas(
        modifier
            .onSizeChanged { size = it }
            .semantics {
                // When there is no projection, the property is left unset.
                projection?.let { trackCanvasProjection = it }
            },
    ) {
        projection?.points?.let { projectedPoints ->
            val path = Path()
            // The first point opens the path and every later point adds a straight segment, in
            // list order.
            projectedPoints.forEachIndexed { index, offset ->
                if (index == 0) {
                    path.moveTo(offset.x, offset.y)
                } else {
                    path.lineTo(offset.x, offset.y)
                }
            }
            drawPath(
                path = path,
                color = TRACK_COLOR,
                style =
                    Stroke(
                        width = STROKE_WIDTH.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
            )
            // The dots are drawn after the path so they sit on top of it. With a single point,
            // both dots coincide.
            drawCircle(color = START_COLOR, radius = DOT_RADIUS.toPx(), center = projectedPoints.first())
            drawCircle(color = END_COLOR, radius = DOT_RADIUS.toPx(), center = projectedPoints.last())
        }
    }
}

internal fun projectTrack(
    trackPoints: List<TrackPointEntity>,
    width: Float,
    height: Float,
    padding: Float,
): ProjectedTrack? {
    // Points missing either coordinate are skipped, so their neighbours end up joined directly.
    val points = trackPoints.mapNotNull {
        val lat = it.lat
        val lon = it.lon
        if (lat == null || lon == null) null else lat to lon
    }
    if (points.isEmpty()) return null

    val availableWidth = width - 2f * padding
    val availableHeight = height - 2f * padding
    // For example, 8dp at density 2 is 16px per side, so each dimension must exceed 32px.
    if (availableWidth <= 0f || availableHeight <= 0f) return null

    // Longitudes are shrunk by the cosine of the mean latitude so distances look roughly true.
    val centerLat = points.sumOf { it.first } / points.size
    val longitudeScale = cos(Math.toRadians(centerLat))
    val xs = points.map { it.second * longitudeScale }
    // Latitude is negated so that north points up, because screen y grows downward.
    val ys = points.map { -it.first }

    val minX = xs.min()
    val minY = ys.min()
    val spanX = xs.max() - minX
    val spanY = ys.max() - minY

    val scale =
        when {
            // Identical points give scale 0 and collapse to the centre. For spans of 0.02 by 0.01
            // in 300×300px, the scale is min(15000, 30000) = 15000, so the width fills and the
            // height uses 150px.
            spanX <= 0.0 && spanY <= 0.0 -> 0.0
            spanX <= 0.0 -> availableHeight / spanY
            spanY <= 0.0 -> availableWidth / spanX
            else -> min(availableWidth / spanX, availableHeight / spanY)
        }

    // Leftover space is split evenly. In that example, offsetY is the padding plus 75px.
    val offsetX = padding + (availableWidth - spanX * scale) / 2.0
    val offsetY = padding + (availableHeight - spanY * scale) / 2.0

    val projected =
        points.indices.map { index ->
            val x = offsetX + (xs[index] - minX) * scale
            val y = offsetY + (ys[index] - minY) * scale
            Offset(x.toFloat(), y.toFloat())
        }

    // The bounds enclose only the point centres, not the stroke width or the dot radius.
    return ProjectedTrack(
        points = projected,
        left = projected.minOf(Offset::x),
        top = projected.minOf(Offset::y),
        right = projected.maxOf(Offset::x),
        bottom = projected.maxOf(Offset::y),
    )
}
