package se.selronex.takt.core.erg

/** One parsed CSAFE reply frame: the status byte's fields plus the inner payload. */
internal class CsafeReply(
    /** Previous frame status (bits 4-5 of the status byte). */
    val prevStatus: Int,
    /** Device state (low nibble of the status byte). */
    val state: Int,
    /** Body bytes between the status byte and the checksum. */
    val payload: ByteArray,
)
