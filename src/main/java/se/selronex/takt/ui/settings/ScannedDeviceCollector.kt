package se.selronex.takt.ui.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import se.selronex.takt.hr.ScannedDevice

private const val IN_RANGE_TTL_MS = 15_000L

/**
 * Marks a device as in range each time a scan reports it; it drops out again
 * [IN_RANGE_TTL_MS] after the last report.
 */
internal class ScannedDeviceCollector(
    private val viewModel: SettingsViewModel,
    private val expiries: MutableMap<String, Job>,
    private val scope: CoroutineScope,
) : FlowCollector<ScannedDevice> {
    override suspend fun emit(device: ScannedDevice) {
        viewModel.mutableInRange.update { it + device.address }
        // Cancelling the old expiry restarts the timer: reports at 0 s and 10 s keep the device
        // listed until 25 s.
        expiries.remove(device.address)?.cancel()
        // The map holds only the latest timer for each address.
        expiries[device.address] = scope.launch {
            delay(IN_RANGE_TTL_MS)
            viewModel.mutableInRange.update { it - device.address }
        }
    }
}
