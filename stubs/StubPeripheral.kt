/*
 * Stand-in (tests only): the radio side of a Bluetooth LE peripheral, played through Robolectric's
 * Bluetooth shadows. It advertises on the shadow LE scanner, accepts the app's connectGatt with its
 * GATT services, sees the app's writes and notification subscriptions, and sends notifications,
 * so the app's own GATT code runs unchanged. StubPm5 and StubHeartRateStrap are the devices.
 */
package se.selronex.takt.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import se.selronex.takt.core.erg.Pm5Uuids

abstract class StubPeripheral(val address: String, val name: String, private val advertised: UUID) {
    /** Everything the device does happens on the main looper, as time passes on its clock. */
    protected val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val characteristics = HashMap<UUID, BluetoothGattCharacteristic>()
    private val subscribed = HashSet<UUID>()

    /** The device's GATT table, built afresh for each connection. */
    protected abstract fun services(): List<BluetoothGattService>

    /** The app wrote [value] to [uuid]. */
    protected open fun onWrite(uuid: UUID, value: ByteArray) {}

    /** The app turned notifications of [uuid] on. */
    protected open fun onSubscribed(uuid: UUID) {}

    /** Switches Bluetooth on, starts advertising and accepts connections. */
    fun install(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos()),
        )
    }

    /** Drops the link from the device's side (out of range, switched off). */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    protected fun subscribed(uuid: UUID): Boolean = uuid in subscribed

    /** Sends a notification of [uuid], if the app has subscribed to it. */
    protected fun notify(uuid: UUID, value: ByteArray) {
        val g = gatt ?: return
        if (uuid !in subscribed) return
        val c = characteristics.getValue(uuid)
        main.post { if (gatt === g && uuid in subscribed) app?.onCharacteristicChanged(g, c, value) }
    }

    protected fun service(uuid: UUID, vararg chars: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { chars.forEach(::addCharacteristic) }

    /** A characteristic; a notifying one gets its CCCD, a readable one may hold [text]. */
    @Suppress("DEPRECATION")
    protected fun characteristic(uuid: UUID, properties: Int, text: String? = null) =
        BluetoothGattCharacteristic(uuid, properties, PERMISSIONS).apply {
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                addDescriptor(BluetoothGattDescriptor(Pm5Uuids.CCCD, PERMISSIONS))
            }
            text?.let { value = it.toByteArray() }
        }

    /** Flags, the complete 128-bit service list and the complete local name, as AD structures. */
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(advertised.leastSignificantBits).putLong(advertised.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        characteristics.clear()
        services().forEach { s ->
            shadow.addDiscoverableService(s)
            s.characteristics.forEach { c ->
                characteristics[c.uuid] = c
                if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) shadow.allowCharacteristicNotification(c)
            }
        }
        app = shadow.gattCallback
        shadow.setGattCallback(Air())
        gatt = g
        main.post { shadow.notifyConnection(address) }
    }

    /** Sits between the shadow and the app's callback: what the app sends reaches the device here. */
    private inner class Air : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) subscribed.clear()
            app?.onConnectionStateChange(g, status, newState)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            app?.onServicesDiscovered(g, status)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            app?.onCharacteristicRead(g, c, value, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            onWrite(c.uuid, c.value)
            app?.onCharacteristicWrite(g, c, status)
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val uuid = d.characteristic.uuid
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed += uuid
                onSubscribed(uuid)
            } else {
                subscribed -= uuid
            }
            app?.onDescriptorWrite(g, d, status)
        }
    }

    private companion object {
        const val PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    }
}
