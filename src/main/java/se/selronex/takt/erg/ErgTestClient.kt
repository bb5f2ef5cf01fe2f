package se.selronex.takt.erg

import kotlinx.coroutines.flow.StateFlow
import se.selronex.takt.record.ErgLink

/** The erg test screen's view of a monitor connection: its link and serial, started and stopped by hand. */
interface ErgTestClient {
    val link: StateFlow<ErgLink>
    val serial: StateFlow<String?>

    /** Begin connecting. */
    fun start()

    /** Disconnect and release the connection. */
    suspend fun stop()
}
