package se.selronex.takt.ui.session

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.MapTileRequestState
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.MapTileIndex

/**
 * A tile provider that logs its own requests, so a blank route map can be traced to the tile source.
 * The first request and every failure are logged at WARN.
 */
@Suppress("OVERRIDE_DEPRECATION")
internal class LoggingTileProvider(context: Context) : MapTileProviderBasic(context, TileSourceFactory.MAPNIK) {

    private var firstTileRequested = false

    override fun getMapTile(pMapTileIndex: Long): Drawable? {
        // getMapTile runs for every tile on each redraw, so only the first call is logged to keep
        // the log readable.
        if (!firstTileRequested) {
            firstTileRequested = true
            Log.w("TrackMap", "first tile requested z=${MapTileIndex.getZoom(pMapTileIndex)}")
        }
        return super.getMapTile(pMapTileIndex)
    }

    override fun mapTileRequestFailed(state: MapTileRequestState) {
        val tileIndex = state.mapTile
        // The tile index is packed into one Long. MapTileIndex unpacks zoom, x and y for the log.
        Log.w("TrackMap", "tile load failed z=${MapTileIndex.getZoom(tileIndex)} x=${MapTileIndex.getX(tileIndex)} y=${MapTileIndex.getY(tileIndex)}")
        // Still delegates, so the base provider's own failure handling runs after logging.
        super.mapTileRequestFailed(state)
    }

    override fun mapTileRequestFailedExceedsMaxQueueSize(state: MapTileRequestState) {
        // Queue overflow is logged apart from load failures. The tile was dropped rather than
        // failed, so it prints the raw index.
        Log.w("TrackMap", "tile queue full, dropped tile ${state.mapTile}")
        super.mapTileRequestFailedExceedsMaxQueueSize(state)
    }
}
