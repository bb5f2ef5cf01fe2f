package se.selronex.takt.core.erg

import java.util.UUID

// PM5 GATT constants.
// All values are 16-bit ids substituted into the PM5 base UUID:
// CE06XXXX-43E5-11E4-916C-0800200C9A66
object Pm5Uuids {

    /** Build a PM5 128-bit UUID from its 16-bit id (uppercase hex, zero-padded). */
    fun uuid(id: Int): UUID =
        UUID.fromString("CE06%04X-43E5-11E4-916C-0800200C9A66".format(id))

    /**
     * %04X pads to four uppercase hex digits, so 0x3D gives CE06003D-43E5-11E4-916C-0800200C9A66.
     */
    val DISCOVERY: UUID = uuid(0x0000)

    val CONTROL: UUID = uuid(0x0020) // custom service
    val CONTROL_WRITE: UUID = uuid(0x0021) // write CSAFE
    val CONTROL_NOTIFY: UUID = uuid(0x0022) // notify TX

    val INFO: UUID = uuid(0x0010) // Information and Maintenance Service
    val SERIAL: UUID = uuid(0x0012) // serial number
    val FIRMWARE: UUID = uuid(0x0014) // firmware version

    val ROWING: UUID = uuid(0x0030) // Rowing Service
    val STATUS: UUID = uuid(0x0031) // basic status
    val STATUS1: UUID = uuid(0x0032) // verbose status 1
    val STATUS2: UUID = uuid(0x0033) // verbose status 2
    val SAMPLE_RATE: UUID = uuid(0x0034) // sample rate
    val STROKE: UUID = uuid(0x0035) // stroke data 1
    val STROKE_EXTRA: UUID = uuid(0x0036) // stroke data 2
    val SPLIT: UUID = uuid(0x0037) // split / interval data 1
    val SPLIT_EXTRA: UUID = uuid(0x0038) // split / interval data 2
    val FORCE_CURVE: UUID = uuid(0x003D) // force curve

    val MUX: UUID = uuid(0x0080) // multiplex service

    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor on the
     * Bluetooth base UUID, not on the PM5 base. It is written to turn notifications on.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Value for the sample-rate characteristic. */
    fun sampleRateWrite(value: Int): ByteArray = byteArrayOf(value.toByte())
}
