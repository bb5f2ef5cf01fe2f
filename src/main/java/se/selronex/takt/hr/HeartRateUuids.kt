package se.selronex.takt.hr

import java.util.UUID

/** The standard Bluetooth Heart Rate service, as full 128-bit UUIDs on the Bluetooth base. */
object HeartRateUuids {

    /** Build a 128-bit UUID from a 16-bit assigned number on the Bluetooth base UUID. */
    private fun uuid(id: Int): UUID =
        UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(id))

    val SERVICE: UUID = uuid(0x180D) // Heart Rate service
    val MEASUREMENT: UUID = uuid(0x2A37) // Heart Rate Measurement, notify
    val CCCD: UUID = uuid(0x2902) // Client Characteristic Configuration descriptor
}
