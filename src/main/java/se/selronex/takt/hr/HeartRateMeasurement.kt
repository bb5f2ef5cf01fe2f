package se.selronex.takt.hr

/** Decodes the standard Heart Rate Measurement characteristic (0x2A37). */
object HeartRateMeasurement {
    /** Bit 0 of the flags byte: the value is 16 bits wide rather than 8. */
    private const val FLAG_UINT16 = 0x01

    /**
     * The heart rate in bpm: byte 1 alone, or bytes 1–2 little-endian when the flags say 16 bits;
     * null for a value too short to hold it.
     */
    fun parse(value: ByteArray): Int? {
        if (value.size < 2) return null
        val flags = value[0].toInt()
        return if (flags and FLAG_UINT16 == 0) {
            value[1].toInt() and 0xFF
        } else {
            if (value.size < 3) return null
            (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8)
        }
    }
}
