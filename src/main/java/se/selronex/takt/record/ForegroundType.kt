package se.selronex.takt.record

import android.content.pm.ServiceInfo
import android.os.Build
import se.selronex.takt.core.SessionSource

/**
 * The foreground service types a recording needs, as one explicit mask.
 *
 * [SessionSource.ERG] asks for the connected-device type only, and on
 * API 31+ only when the Bluetooth grant is held. Other sources ask for
 * location, plus connected-device on API 34+ when the grant is held.
 */
public fun foregroundType(
    sdk: Int,
    bluetoothGranted: Boolean,
    source: SessionSource = SessionSource.WATER,
): Int = if (source == SessionSource.ERG) {
    when {
        // On API 31+ without the Bluetooth grant, no type is asked for at all.
        sdk >= Build.VERSION_CODES.S && !bluetoothGranted -> 0

        // Service types start at API 29, so older levels get 0.
        sdk >= Build.VERSION_CODES.Q -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE

        else -> 0
    }
} else {
    when {
        // Connected-device joins location only from API 34 with the grant; API 34 without it gives
        // location alone.
        sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
            if (bluetoothGranted) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0

        sdk >= Build.VERSION_CODES.Q -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION

        else -> 0
    }
}
