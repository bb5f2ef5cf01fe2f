package se.selronex.takt.record

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import se.selronex.takt.core.geo.Fix

/**
 * The phone's GPS through the platform LocationManager, one fix a second. Without location
 * permission the flow fails with the platform's SecurityException.
 */
class AndroidLocationSource(context: Context) : LocationSource {
    private val locations = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun fixes(): Flow<Fix> =
        callbackFlow {
            val listener = LocationListener { location -> trySend(location.toFix()) }
            // Delivered on the main looper, so the collecting thread needs none.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MILLIS, 0f, listener, Looper.getMainLooper())
            awaitClose { locations.removeUpdates(listener) }
        }

    private fun Location.toFix() =
        Fix(
            timeMillis = time,
            lat = latitude,
            lon = longitude,
            altitudeM = if (hasAltitude()) altitude else null,
            speedMps = if (hasSpeed()) speed.toDouble() else null,
            accuracyM = accuracy,
        )

    private companion object {
        const val INTERVAL_MILLIS = 1_000L
    }
}
