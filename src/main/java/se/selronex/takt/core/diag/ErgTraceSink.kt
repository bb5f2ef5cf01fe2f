package se.selronex.takt.core.diag

import java.util.UUID

/**
 * Receiver for the raw PM5 BLE trace: every trace event reports the raw facts — a characteristic, raw bytes,
 * a short text — with no formatting applied.
 */
fun interface ErgTraceSink {
    /** [bytes] is the raw payload when there is one; [text] is the event's own message. */
    fun event(kind: ErgTraceKind, characteristic: UUID?, bytes: ByteArray?, text: String)

    /** No trace at all. */
    object None : ErgTraceSink {
        // Drops every event, so callers can always hold a sink instead of checking for null.
        override fun event(kind: ErgTraceKind, characteristic: UUID?, bytes: ByteArray?, text: String) = Unit
    }
}
