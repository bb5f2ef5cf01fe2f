package se.selronex.takt.hr

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import se.selronex.takt.record.HeartRateSource

/**
 * Keeps a GATT connection to the heart-rate strap and emits its BPM from the standard Heart Rate
 * Measurement notifications. Controlled by a target-address [Flow]: each emitted address starts one
 * [reconnect loop][bpm] and `null` stops it; a new emission cancels the previous loop.
 * Reconnects when the link drops until cancelled. Until a connection is set up, [connected] stays false.
 */
class BleHeartRateSource(
    private val context: Context,
    private val address: Flow<String?>,
) : HeartRateSource {

    private val _connected = MutableStateFlow(false)
    override val connected: StateFlow<Boolean> = _connected.asStateFlow()

    override fun bpm(): Flow<Int> = channelFlow {
        address.collectLatest { target ->
            target ?: return@collectLatest
            while (true) {
                // trySend never suspends, so the GATT callback thread is never blocked. A reading
                // is dropped if the collector can't take it.
                session(target) { trySend(it) }
                // Runs after every ending: failed setup, timeout or dropped link. Cancelling
                // during the delay ends the loop.
                delay(RETRY_DELAY_MILLIS)
            }
        }
    }

    /**
     * One connection attempt: connect, enable notifications, then wait until the link drops, so the
     * caller can tear down and reconnect. Returns early if setup fails or times out; [connected] is
     * cleared when the attempt ends.
     */
    private suspend fun session(target: String, onBpm: (Int) -> Unit) {
        val manager = context.getSystemService(BluetoothManager::class.java) ?: return
        val adapter = manager.adapter ?: return
        val lost = CompletableDeferred<Unit>()
        val setup = CompletableDeferred<Boolean>()
        val callback = GattCallback(lost, setup, _connected, onBpm)
        // Declared before the try so the finally below can close it.
        var gatt: BluetoothGatt? = null
        try {
            gatt = adapter.getRemoteDevice(target)
                .connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            // A null connectGatt result, a timeout (null) or a failed setup (false) all skip
            // straight to cleanup.
            if (gatt != null && withTimeoutOrNull(SETUP_TIMEOUT_MILLIS) { setup.await() } == true) {
                // Set up; the timeout only covers service discovery + notification setup.
                lost.await()
            }
        } catch (_: SecurityException) {
            // BLUETOOTH_CONNECT missing.
        } catch (_: IllegalArgumentException) {
            // The remote address is invalid — fail this attempt, don't crash.
        } finally {
            // The finally block also runs on cancellation, when a new address arrives or the flow
            // stops.
            _connected.value = false
            try {
                gatt?.close()
            } catch (_: SecurityException) {
            }
        }
    }

    private class GattCallback(
        private val lost: CompletableDeferred<Unit>,
        private val setup: CompletableDeferred<Boolean>,
        private val connected: MutableStateFlow<Boolean>,
        private val onBpm: (Int) -> Unit,
    ) : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> guarded { gatt.discoverServices() }
                // A drop at any stage ends the session: during setup it fails the wait, afterwards
                // it releases lost.
                BluetoothProfile.STATE_DISCONNECTED -> fail()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            guarded { enableNotifications(gatt) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // connected turns true only once the strap has accepted the notification
                // subscription, not at link-up.
                connected.value = true
                setup.complete(true)
            } else {
                fail()
            }
        }

        // <API 33 delivers notifications here.
        @Deprecated("Superseded on API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // On API 33+ notifications arrive through the value overload below, so this one
            // ignores them and nothing is emitted twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                characteristic.value?.let { HeartRateMeasurement.parse(it)?.let(onBpm) }
            }
        }

        // API 33+ delivers notifications here.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            HeartRateMeasurement.parse(value)?.let(onBpm)
        }

        private fun enableNotifications(gatt: BluetoothGatt): Boolean {
            val characteristic = gatt.getService(HeartRateUuids.SERVICE)
                ?.getCharacteristic(HeartRateUuids.MEASUREMENT) ?: return false
            val descriptor = characteristic.getDescriptor(HeartRateUuids.CCCD) ?: return false
            // This only enables local delivery. The CCCD write below is what makes the strap start
            // notifying.
            if (!gatt.setCharacteristicNotification(characteristic, true)) return false
            return writeCccd(gatt, descriptor)
        }

        private fun writeCccd(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor): Boolean {
            val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The API 33 overload reports a status code, while the older one returns a
                // Boolean.
                gatt.writeDescriptor(descriptor, enable) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = enable
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }

        /** Mark this connection as failed and release the waiting session so it can retry. */
        private fun fail() {
            // complete() is a no-op on an already completed deferred. After a successful setup
            // only lost is released; before it, the session returns without waiting on lost.
            setup.complete(false)
            lost.complete(Unit)
        }

        private fun guarded(block: () -> Boolean) {
            val ok = try {
                block()
            } catch (_: SecurityException) {
                false
            }
            // Both a false return and a missing permission count as a failed connection.
            if (!ok) fail()
        }
    }

    private companion object {
        /** How long to wait before reconnecting after a session ends. */
        const val RETRY_DELAY_MILLIS = 5_000L

        /** How long a connect may take to set up notifications before it's abandoned and retried. */
        const val SETUP_TIMEOUT_MILLIS = 20_000L
    }
}
