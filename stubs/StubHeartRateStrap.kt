/*
 * Stand-in (tests only): a Bluetooth LE heart-rate strap behind Robolectric's Bluetooth shadows
 * (see StubPeripheral). It advertises the Heart Rate service and, once the app has turned on
 * notifications of the Heart Rate Measurement, sends the set rate every second.
 */
package se.selronex.takt.stubs

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import java.util.UUID
import se.selronex.takt.hr.HeartRateUuids

class StubHeartRateStrap(
    address: String = "E2:00:00:00:18:0D",
    /** The wearer's heart rate, in beats a minute. */
    var bpm: Int = 142,
) : StubPeripheral(address, "HRM 180D", HeartRateUuids.SERVICE) {

    override fun services() =
        listOf(service(HeartRateUuids.SERVICE, characteristic(HeartRateUuids.MEASUREMENT, PROPERTY_NOTIFY)))

    override fun onSubscribed(uuid: UUID) {
        main.post(beat)
    }

    private val beat: Runnable = object : Runnable {
        override fun run() {
            if (!subscribed(HeartRateUuids.MEASUREMENT)) return
            // Flags 0: the value is one byte.
            notify(HeartRateUuids.MEASUREMENT, byteArrayOf(0, bpm.toByte()))
            main.postDelayed(this, 1_000)
        }
    }
}
