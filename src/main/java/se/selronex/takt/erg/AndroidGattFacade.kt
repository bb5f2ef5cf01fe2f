/*
 * Wraps Android's callback-based BluetoothGatt API as suspend calls for the one device at the
 * given address, and logs each step to an ErgTraceSink. Each request stores a CompletableDeferred
 * in a shared field, starts the platform call, then suspends until the matching callback completes
 * it. A disconnect completes every outstanding deferred with its failure value, so no caller is
 * left waiting. Characteristic lookups depend on services that only exist after connect and
 * discoverServices. SecurityException from platform calls is turned into a false or null result by
 * guarded and failed.
 */
package se.selronex.takt.erg

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import se.selronex.takt.core.diag.ErgTraceKind
import se.selronex.takt.core.diag.ErgTraceSink
import se.selronex.takt.core.erg.Pm5Uuids
import se.selronex.takt.diag.Diag

internal class AndroidGattFacade(
    private val context: Context,
    private val address: String,
    private val listener: GattListener,
    private val sink: ErgTraceSink = ErgTraceSink.None,
) : GattFacade {

    /**
     * Null until connectGatt returns a handle; every operation returns its failure value (false or
     * null) while it is null.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Single slot for the read in flight, so reads must run one at a time; a second read would
     * replace the first's deferred.
     */
    @Volatile private var pendingRead: CompletableDeferred<ByteArray?>? = null
    /**
     * Shared by write and enableNotify, because both characteristic and descriptor write callbacks
     * complete this same slot.
     */
    @Volatile private var pendingWrite: CompletableDeferred<Boolean>? = null

    /**
     * One-shot: completing an already completed deferred has no effect, so a later disconnect
     * cannot turn an earlier true into false.
     */
    private val connected = CompletableDeferred<Boolean>()
    /**
     * Replaced on each discoverServices call so every discovery waits for its own result rather
     * than a stale one.
     */
    @Volatile private var discovered = CompletableDeferred<Boolean>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            sink.event(ErgTraceKind.CONNECT, null, null, "state=${stateName(newState)} status=$status")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> connected.complete(true)
                // Fails every waiter at once: pending connect, discovery, read and write all
                // resume with false or null instead of hanging.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connected.complete(false)
                    discovered.complete(false)
                    pendingRead?.complete(null)
                    pendingWrite?.complete(false)
                    listener.onDisconnected()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                traceDiscovered(g)
            } else {
                sink.event(ErgTraceKind.ERROR, null, null, "discovery status=$status")
            }
            discovered.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        // On API 33 and up the value-carrying overload below handles reads, and the version check
        // keeps this one from completing the read as well.
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                pendingRead?.complete(if (status == BluetoothGatt.GATT_SUCCESS) c.value else null)
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            pendingRead?.complete(if (status == BluetoothGatt.GATT_SUCCESS) value else null)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            pendingWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            pendingWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // A notification whose cached value is null is dropped without a trace event.
                c.value?.let { value ->
                    sink.event(ErgTraceKind.NOTIFY, c.uuid, value, "")
                    listener.onNotification(c.uuid, value)
                }
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            sink.event(ErgTraceKind.NOTIFY, c.uuid, value, "")
            listener.onNotification(c.uuid, value)
        }
    }

    /**
     * Connects directly (autoConnect false) over LE and suspends until the first connection state
     * callback arrives. An invalid address makes getRemoteDevice throw IllegalArgumentException,
     * which is caught below.
     */
    override suspend fun connect(): Boolean {
        return try {
            val manager = context.getSystemService(BluetoothManager::class.java)
            val device = manager?.adapter?.getRemoteDevice(address)
            gatt = device?.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            // Reached when the manager, adapter or device lookup is null as well as when
            // connectGatt itself returns null.
            if (gatt == null) {
                sink.event(ErgTraceKind.CONNECT, null, null, "connectGatt returned null")
                false
            } else {
                connected.await()
            }
        } catch (error: SecurityException) {
            failed("connect", error)
        } catch (error: IllegalArgumentException) {
            failed("connect", error)
        }
    }

    override fun requestHighPriority(): Boolean {
        val g = gatt ?: return false
        val ok = guarded { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
        sink.event(ErgTraceKind.CONNECT, null, null, "priority=high requested=$ok")
        return ok
    }

    override suspend fun discoverServices(): Boolean {
        val g = gatt ?: return false
        // Installed before discoverServices starts, so even a fast callback completes this new
        // deferred.
        discovered = CompletableDeferred()
        // If the platform refuses to start discovery, the deferred is never awaited.
        return if (guarded { g.discoverServices() }) discovered.await() else false
    }

    override fun hasCharacteristic(characteristic: UUID): Boolean = find(characteristic) != null

    override suspend fun read(characteristic: UUID): ByteArray? {
        val g = gatt ?: return null
        val c = find(characteristic) ?: return null
        val deferred = CompletableDeferred<ByteArray?>()
        // Published before the platform call so a callback arriving immediately finds the
        // deferred.
        pendingRead = deferred
        return try {
            if (!guarded { g.readCharacteristic(c) }) {
                sink.event(ErgTraceKind.READ, characteristic, null, "not started")
                null
            } else {
                deferred.await().also { value ->
                    sink.event(ErgTraceKind.READ, characteristic, value, if (value == null) "failed" else "ok")
                }
            }
        } finally {
            // Clears the slot only if no later read has replaced it.
            if (pendingRead === deferred) pendingRead = null
        }
    }

    override suspend fun write(characteristic: UUID, value: ByteArray): Boolean {
        val g = gatt ?: return false
        val c = find(characteristic) ?: return false
        val deferred = CompletableDeferred<Boolean>()
        pendingWrite = deferred
        return try {
            // started is checked first, so a write that never started returns false without
            // awaiting a callback that will not come.
            val started = guarded {
                // API 33 and up takes the value directly and returns a status code; older versions
                // read the value stored on the characteristic and return a Boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(
                        c,
                        value,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    ) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        c.value = value
                        g.writeCharacteristic(c)
                    }
                }
            }
            (started && deferred.await()).also { ok ->
                sink.event(ErgTraceKind.WRITE, characteristic, value, if (ok) "ok" else "failed")
            }
        } finally {
            if (pendingWrite === deferred) pendingWrite = null
        }
    }

    override suspend fun enableNotify(characteristic: UUID): Boolean {
        val g = gatt ?: return false
        val c = find(characteristic) ?: return false
        // Without a CCCD descriptor on the characteristic, notifications cannot be enabled and the
        // call fails early.
        val cccd = c.getDescriptor(Pm5Uuids.CCCD) ?: return false
        val deferred = CompletableDeferred<Boolean>()
        pendingWrite = deferred
        return try {
            val written = guarded {
                // setCharacteristicNotification only routes notifications locally; the CCCD write
                // tells the device to send them. Short-circuiting skips the write if local routing
                // fails.
                g.setCharacteristicNotification(c, true) &&
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                            BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        run {
                            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            g.writeDescriptor(cccd)
                        }
                    }
            }
            (written && deferred.await()).also { ok ->
                sink.event(
                    ErgTraceKind.WRITE,
                    characteristic,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    if (ok) "cccd ok" else "cccd failed",
                )
            }
        } finally {
            if (pendingWrite === deferred) pendingWrite = null
        }
    }

    override fun disconnect() {
        // Only requests a disconnect; the handle stays usable until close.
        try { gatt?.disconnect() } catch (ignored: SecurityException) {}
    }

    override fun close() {
        // Releases the handle; the gatt field is not cleared.
        try { gatt?.close() } catch (ignored: SecurityException) {}
    }

    /**
     * Searches services in discovery order and takes the first match. Before discovery the list is
     * empty, so the result is null.
     */
    private fun find(characteristic: UUID): BluetoothGattCharacteristic? =
        gatt?.services?.firstNotNullOfOrNull { it.getCharacteristic(characteristic) }

    /**
     * Emits one DISCOVERED event per characteristic, only for services in TRACED_SERVICES.
     */
    private fun traceDiscovered(g: BluetoothGatt) {
        g.services
            .filter { it.uuid in TRACED_SERVICES }
            .forEach { service ->
                service.characteristics.forEach { c ->
                    sink.event(ErgTraceKind.DISCOVERED, c.uuid, null, propertyFlags(c.properties))
                }
            }
    }

    /**
     * Example: PROPERTY_READ together with PROPERTY_NOTIFY yields "RN"; write with or without
     * response both give 'W'.
     */
    private fun propertyFlags(properties: Int): String = buildString {
        if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) append('R')
        if (properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) append('W')
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) append('N')
    }

    /**
     * Inline, so the block runs in the caller's context; only SecurityException is caught, and any
     * other exception propagates.
     */
    private inline fun guarded(block: () -> Boolean): Boolean =
        try {
            block()
        } catch (error: SecurityException) {
            failed("gatt call", error)
        }

    /**
     * Always returns false so callers can return its result directly. With a null message the text
     * trims to e.g. "connect: SecurityException".
     */
    private fun failed(operation: String, error: Exception): Boolean {
        Diag.w(TAG, "$operation failed", error)
        sink.event(
            ErgTraceKind.ERROR,
            null,
            null,
            "$operation: ${error.javaClass.simpleName} ${error.message.orEmpty()}".trimEnd(),
        )
        return false
    }

    /**
     * States other than connected and disconnected appear as their raw number.
     */
    private fun stateName(state: Int): String = when (state) {
        BluetoothProfile.STATE_CONNECTED -> "connected"
        BluetoothProfile.STATE_DISCONNECTED -> "disconnected"
        else -> state.toString()
    }

    companion object {
        private const val TAG = "AndroidGattFacade"

        private val TRACED_SERVICES = setOf(
            Pm5Uuids.ROWING,
            Pm5Uuids.CONTROL,
            Pm5Uuids.INFO,
        )
    }
}
