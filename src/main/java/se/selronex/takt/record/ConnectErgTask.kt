package se.selronex.takt.record

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

import se.selronex.takt.TaktApp
import se.selronex.takt.diag.Diag

internal class ConnectErgTask(
    private val previousRaceStop: Job?,
    private val service: RecordingService,
    private val address: String,
) {
    /**
     * Adopts the hub for [address] and shows the connected notification.
     */
    suspend fun run() {
        // Wait for a previous race's teardown and for recovery to finish
        // before pairing.
        previousRaceStop?.join()
        (service.application as TaktApp).recovery.join()
        // Pairing is dropped, not adopted, once a race is requested or a session is active.
        if (service.raceRequested || service.sessionActive.value) {
            return // A recording started in the meantime.
        }
        val settings = (service.application as TaktApp).settings
        // A new trace opens only when no hub exists or the address differs; the same address keeps
        // its trace.
        if (service.hub == null || service.hubAddress != address) {
            service.openTrace(settings.ergLog.first())
        }
        // Look up the label saved for this erg.
        val name = service.ergNameOf(address)
        service.adoptHub(address, name, service.hubFor(address))
        // A failed notification refresh is logged rather than rethrown.
        runCatching { service.enterForeground(service.connectedNotification(name)) }
            .onFailure { Diag.w("RecordingService", "Refreshing the erg connection notification failed", it) }
    }
}
