package se.selronex.takt.erg

import java.util.UUID

/**
 * One GATT client link to a peripheral, in suspending form: each call waits for its callback and
 * reports the outcome instead of throwing. [AndroidGattFacade] is the platform one; [Pm5Session]
 * drives it through a [GattQueue].
 */
interface GattFacade {
    /** Connects; true once the link is up, false if it could not be made. */
    suspend fun connect(): Boolean

    /** Asks for the short connection interval; true if the request was made. */
    fun requestHighPriority(): Boolean

    /** Discovers the peripheral's services; true on success. */
    suspend fun discoverServices(): Boolean

    /** Whether a discovered service holds [characteristic]. */
    fun hasCharacteristic(characteristic: UUID): Boolean

    /** Reads [characteristic]; null when the read failed. */
    suspend fun read(characteristic: UUID): ByteArray?

    /** Writes [value] to [characteristic] with a response; true when acknowledged. */
    suspend fun write(characteristic: UUID, value: ByteArray): Boolean

    /** Turns notifications of [characteristic] on, locally and on the peripheral. */
    suspend fun enableNotify(characteristic: UUID): Boolean

    /** Starts a disconnect; [GattListener.onDisconnected] follows. */
    fun disconnect()

    /** Frees the client. */
    fun close()
}
