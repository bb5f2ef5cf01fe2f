package se.selronex.takt.core.erg

/**
 * CSAFE framing and the screen-state command.
 *
 * Wire format: payload framed as `0xF1, contents…, checksum, 0xF2`, where the checksum is the XOR
 * of every contents byte. Any byte in `0xF0..0xF3` inside the framed body is byte-stuffed:
 * `0xF3, (value - 0xF0)`. Replies use the same framing.
 *
 * Pure functions only.
 */
internal object Csafe {
    const val START = 0xF1
    const val END = 0xF2
    const val STUFF = 0xF3
    private const val STUFF_BASE = 0xF0

    const val SET_PM_CONFIG = 0x76 // short-command wrapper

    const val SET_SCREEN_STATE = 0x13 // short-command embedded in SetPMConfig
    const val SCREEN_WORKOUT = 0x01

    // Values for (SET_SCREEN_STATE, SCREEN_WORKOUT):
    const val SCREEN_VALUE_PREPARE_TO_ROW = 0x01
    const val SCREEN_VALUE_TERMINATE = 0x02
    const val SCREEN_VALUE_GO_TO_MAIN = 0x06

    /** Frame [contents] for the wire: add delimiters + checksum, byte-stuff the body. */
    fun frame(contents: ByteArray): ByteArray {
        // The capacity is only a hint for start, checksum and end; stuffed bytes can grow the list
        // past it.
        val out = ArrayList<Byte>(contents.size + 4)
        out.add(START.toByte())
        var checksum = 0
        for (b in contents) {
            // Mask to 0..255 so negative Kotlin bytes don't sign-extend into the XOR. The checksum
            // covers the raw contents, not the stuffed bytes.
            checksum = checksum xor (b.toInt() and 0xFF)
            out.putStuffed(b.toInt() and 0xFF)
        }
        // The checksum can itself fall in 0xF0..0xF3, so it is stuffed like any body byte.
        out.putStuffed(checksum)
        out.add(END.toByte())
        return out.toByteArray()
    }

    /**
     * Strip framing, validate the checksum, and return the contents — or null when the frame is
     * malformed (wrong delimiters, bad stuffing, checksum mismatch).
     */
    fun unframe(frame: ByteArray): ByteArray? {
        // The smallest valid frame is start, checksum, end.
        if (frame.size < 3) return null
        if (frame.first().toInt() and 0xFF != START || frame.last().toInt() and 0xFF != END) return null
        val body = ArrayList<Int>(frame.size)
        var i = 1
        while (i < frame.size - 1) {
            val b = frame[i].toInt() and 0xFF
            when (b) {
                STUFF -> {
                    i += 1
                    // A stuff marker must be followed by a value before the end byte, so a
                    // trailing 0xF3 is malformed.
                    if (i >= frame.size - 1) return null
                    val next = frame[i].toInt() and 0xFF
                    // Only offsets 0..3 are valid, because stuffing covers exactly 0xF0..0xF3.
                    if (next > 3) return null
                    body.add(STUFF_BASE + next)
                }
                // The encoder always stuffs these values, so a bare one means the frame is
                // corrupt.
                START, END, STUFF_BASE -> return null // bare delimiter/stuff inside body
                else -> body.add(b)
            }
            i += 1
        }
        // The body must hold at least the checksum. Framing empty contents gives `F1 00 F2`, which
        // unframes to an empty array.
        if (body.isEmpty()) return null
        val checksum = body.removeAt(body.size - 1)
        var xor = 0
        for (b in body) xor = xor xor b
        if (xor != checksum) return null
        return ByteArray(body.size) { body[it].toByte() }
    }

    /** Parse one reply frame. */
    fun reply(frame: ByteArray): CsafeReply? {
        val body = unframe(frame) ?: return null
        if (body.isEmpty()) return null
        val status = body[0].toInt() and 0xFF
        // Bits 6-7 of the status byte are ignored. For example, 0x25 gives prevStatus 2 and state
        // 5.
        return CsafeReply(
            prevStatus = (status shr 4) and 0x03,
            state = status and 0x0F,
            payload = body.copyOfRange(1, body.size),
        )
    }

    /** Slice a framed buffer into chunks of at most [size] bytes (20 by default). */
    fun chunk(frame: ByteArray, size: Int = 20): List<ByteArray> {
        // The last chunk may be shorter: 45 bytes gives 20, 20 and 5. An empty frame gives an
        // empty list.
        require(size > 0)
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < frame.size) {
            out.add(frame.copyOfRange(i, minOf(i + size, frame.size)))
            i += size
        }
        return out
    }

    /** SetPMConfig short command carrying SetScreenState(screenType, value). */
    fun setScreenState(screenType: Int, value: Int): ByteArray = frame(
        // inner short cmd: cmd 0x13, data-byte-count 0x02, then [type, value]
        // outer short cmd: cmd 0x76, data-byte-count 0x04 (all inner bytes)
        byteArrayOf(
            SET_PM_CONFIG.toByte(), 0x04,
            SET_SCREEN_STATE.toByte(), 0x02, screenType.toByte(), value.toByte(),
        ),
    )

    private fun needsStuffing(v: Int) = v in STUFF_BASE until STUFF_BASE + 4

    private fun MutableList<Byte>.putStuffed(v: Int) {
        if (needsStuffing(v)) {
            add(STUFF.toByte())
            add((v - STUFF_BASE).toByte())
        } else {
            add(v.toByte())
        }
    }
}
