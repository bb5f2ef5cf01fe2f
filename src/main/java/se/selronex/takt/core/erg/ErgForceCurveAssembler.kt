package se.selronex.takt.core.erg

/**
 * Reassembles force-curve packets. Each packet is
 * `[total packets << 4 | point count, packet index, points (16-bit little-endian)...]`; packets
 * must arrive in order with the same total, otherwise the partial curve is discarded.
 */
class ErgForceCurveAssembler {
    private var expected = 0
    private var received = 0
    private var completed = 0
    private val samples = ArrayList<Int>()

    fun add(packet: ByteArray): ErgForceCurve? {
        if (packet.size < 2) return null
        // Infix calls group left to right: (byte and 0xff) shr 4. Both total and points are 0..15.
        val total = packet[0].toInt() and 0xff shr 4
        val points = packet[0].toInt() and 0xf
        val index = packet[1].toInt() and 0xff
        // The packet must hold points × 2 data bytes. Extra trailing bytes are ignored.
        if (total == 0 || packet.size - 2 < points * 2) return null
        // Index 0 always starts a new curve and drops any partial one.
        if (index == 0) {
            reset()
            expected = total
        } else if (received == 0 || index != received || total != expected) {
            reset()
            return null
        }
        for (i in 0 until points) {
            val offset = 2 + i * 2
            // Unsigned little-endian: bytes 0x34, 0x12 give 0x1234.
            samples.add((packet[offset].toInt() and 0xff) or ((packet[offset + 1].toInt() and 0xff) shl 8))
        }
        received++
        return if (received < expected) null else ErgForceCurve(completed++, samples.toIntArray()).also { reset() }
    }

    fun reset() {
        expected = 0
        received = 0
        samples.clear()
    }
}
