package se.selronex.takt.hr

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import se.selronex.takt.core.erg.Pm5Uuids
import se.selronex.takt.settings.SensorKind

/**
 * Scans over BLE for heart-rate straps and PM5 ergs, by the services they advertise. The scan runs
 * while a flow is collected; a scan the platform refuses ends the flow with [ScanFailedException].
 */
class SensorScanner(private val context: Context) {

    /** For picking a sensor: a quick scan, each device reported once. */
    fun scan(): Flow<ScannedDevice> = flow {
        val seen = HashSet<String>()
        results(ScanSettings.SCAN_MODE_LOW_LATENCY).collect { if (seen.add(it.address)) emit(it) }
    }

    /** For telling which saved sensors are in range: a low-power scan reporting every sighting. */
    fun sightings(): Flow<ScannedDevice> = results(ScanSettings.SCAN_MODE_LOW_POWER)

    private fun results(mode: Int): Flow<ScannedDevice> = callbackFlow {
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth LE scanning unavailable")
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                device(result)?.let { trySend(it) }
            }

            override fun onScanFailed(errorCode: Int) {
                close(ScanFailedException(errorCode))
            }
        }
        scanner.startScan(FILTERS, ScanSettings.Builder().setScanMode(mode).build(), callback)
        awaitClose {
            try { scanner.stopScan(callback) } catch (_: SecurityException) {}
        }
    }

    /** The kind comes from the first advertised service that names one. */
    private fun device(result: ScanResult): ScannedDevice? {
        val record = result.scanRecord ?: return null
        val kind = record.serviceUuids.orEmpty().firstNotNullOfOrNull { SensorKind.fromService(it.uuid) }
            ?: return null
        return ScannedDevice(result.device.address, record.deviceName, kind)
    }

    private companion object {
        val FILTERS: List<ScanFilter> = listOf(HeartRateUuids.SERVICE, Pm5Uuids.DISCOVERY).map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
        }
    }
}
