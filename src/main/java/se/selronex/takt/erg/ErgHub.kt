package se.selronex.takt.erg

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import se.selronex.takt.core.diag.ErgTraceSink

/**
 * The ergs of one session or race: a [Pm5Client] per address, all connecting from construction
 * and sharing one [GattQueue], so their GATT operations never overlap.
 *
 * @param onInfo called with a monitor's serial and firmware after each connection.
 */
class ErgHub(
    context: Context,
    addresses: List<String>,
    scope: CoroutineScope,
    sink: ErgTraceSink = ErgTraceSink.None,
    onInfo: (serial: String?, firmware: String?) -> Unit = { _, _ -> },
) {
    private val queue = GattQueue()

    /** In the order given; the first is the [primary]. */
    private val clients: Map<String, Pm5Client> = addresses.associateWith { address ->
        Pm5Client(context, address, scope, sink, onInfo, queue).also { it.start() }
    }

    /** The client of the first address. */
    fun primary(): Pm5Client = clients.values.first()

    /** The client of [address], which must be one of the hub's. */
    fun client(address: String): Pm5Client = clients.getValue(address)

    /** Releases and disconnects every erg, one after another. */
    suspend fun stopAll() {
        clients.values.forEach { it.stop() }
    }
}
