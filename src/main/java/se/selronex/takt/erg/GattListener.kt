package se.selronex.takt.erg

import java.util.UUID

/** What a [GattFacade] reports from its peripheral without being asked. */
interface GattListener {
    /** A notification of [characteristic] carrying [value]. */
    fun onNotification(characteristic: UUID, value: ByteArray)

    /** The link went down. */
    fun onDisconnected()
}
