package se.selronex.takt.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * The runtime permissions the app asks for, and checks of what was granted: location for a
 * recording on the water, Bluetooth for the erg and the heart-rate strap.
 */
object Permissions {
    /** Location for the GPS track, and on API 33+ the recording notification. */
    fun recordingPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }

    /** Connecting to a saved erg by address; below API 31 nothing needs asking. */
    fun ergPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }

    /** Scanning for and connecting to sensors; below API 31 a BLE scan needs fine location. */
    fun bluetoothPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /** A permission request's result holds precise location. */
    fun isLocationGranted(grants: Map<String, Boolean>): Boolean =
        grants[Manifest.permission.ACCESS_FINE_LOCATION] == true

    /** The user granted approximate location but not precise. */
    fun isOnlyCoarseGranted(grants: Map<String, Boolean>): Boolean =
        grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true && !isLocationGranted(grants)

    /** Every one of [permissions] is granted in the request's result. */
    fun allGranted(grants: Map<String, Boolean>, permissions: Array<String>): Boolean =
        permissions.all { grants[it] == true }

    /** Every one of [permissions] is already granted. */
    fun hasAll(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** Precise location is already granted. */
    fun hasLocation(context: Context): Boolean =
        hasAll(context, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))

    /** The GPS provider is switched on in the system settings. */
    fun isGpsEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /** Opens this app's page in the system settings, where denied permissions can be granted. */
    fun openAppSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
