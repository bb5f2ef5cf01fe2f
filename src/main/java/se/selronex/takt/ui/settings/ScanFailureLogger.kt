package se.selronex.takt.ui.settings

import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.diag.Diag
import se.selronex.takt.hr.ScannedDevice

/** Logs a failure of the scan for saved sensors. */
internal object ScanFailureLogger {
    /**
     * Only logs the failure; nothing is emitted through the collector.
     */
    fun log(collector: FlowCollector<ScannedDevice>, throwable: Throwable) {
        Diag.w("SettingsViewModel", "Scanning for saved sensors failed", throwable)
    }
}
