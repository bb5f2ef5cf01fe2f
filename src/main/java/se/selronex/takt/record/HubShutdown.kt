package se.selronex.takt.record

import kotlinx.coroutines.Job
import se.selronex.takt.erg.ErgHub

/**
 * Waits for the pending job, if any, and then stops everything on each hub in turn.
 */
internal class HubShutdown(
    private val pending: Job?,
    private val hubs: List<ErgHub>,
) {
    suspend operator fun invoke() {
        // Hubs are stopped only after the pending job finishes; a null job stops them at once.
        pending?.join()
        hubs.forEach { it.stopAll() }
    }
}
