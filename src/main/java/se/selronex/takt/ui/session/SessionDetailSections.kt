package se.selronex.takt.ui.session

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import se.selronex.takt.R
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.data.entities.SessionEntity

private val MAP_HEIGHT = 240.dp
private const val MAP_BORDER_PX = 48
private const val TRACK_WIDTH_PX = 8f

/**
 * Whether the track card is drawn. Erg sessions have no GPS track, so never for them; otherwise
 * when [renderMap] (the session has a track to draw) or, in a preview ([inspection]), always.
 */
internal fun mapCardShown(session: SessionEntity, renderMap: Boolean, inspection: Boolean): Boolean =
    session.source != SessionSource.ERG && (renderMap || inspection)

/**
 * The track: an osmdroid map with the track as a line over the tiles. Where tiles cannot be
 * loaded the line still shows on the empty map. A preview cannot host the MapView, so it gets
 * the [TrackCanvas] drawing instead.
 */
@Composable
internal fun sectionTrackContent(detail: DetailState) {
    val track = detail.points.mapNotNull { p -> p.lat?.let { lat -> p.lon?.let { lon -> GeoPoint(lat, lon) } } }
    when {
        track.isEmpty() -> Text(stringResource(R.string.session_no_gps), style = MaterialTheme.typography.bodyMedium)
        LocalInspectionMode.current ->
            TrackCanvas(detail.points, Modifier.fillMaxWidth().height(MAP_HEIGHT).testTag(TRACK_CANVAS_TAG))
        else -> TrackMap(track, MaterialTheme.colorScheme.primary.toArgb())
    }
}

@Composable
private fun TrackMap(track: List<GeoPoint>, color: Int) {
    AndroidView(
        factory = { context ->
            MapView(context, LoggingTileProvider(context)).apply {
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                overlays.add(
                    Polyline(this).apply {
                        setPoints(track)
                        outlinePaint.color = color
                        outlinePaint.strokeWidth = TRACK_WIDTH_PX
                    },
                )
                // The view has no size before its first layout, so the track is framed then.
                addOnFirstLayoutListener { _, _, _, _, _ ->
                    zoomToBoundingBox(BoundingBox.fromGeoPoints(track), false, MAP_BORDER_PX)
                }
            }
        },
        onRelease = { it.onDetach() },
        modifier = Modifier.fillMaxWidth().height(MAP_HEIGHT).testTag("trackMap"),
    )
}

/** Split and rate over the outing, from the track points. */
@Composable
internal fun sectionChartContent(detail: DetailState) {
    SplitRateChart(
        points = detail.points,
        splitColor = MaterialTheme.colorScheme.primary,
        rateColor = MaterialTheme.colorScheme.tertiary,
        gridColor = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
internal fun sectionPiecesContent(detail: DetailState) {
    PiecesTable(detail.pieces, split1000 = detail.session.ergKind == ErgKind.BIKE)
}

@Composable
internal fun sectionSplitsContent(detail: DetailState) {
    SplitsTable(detail.splits)
}
