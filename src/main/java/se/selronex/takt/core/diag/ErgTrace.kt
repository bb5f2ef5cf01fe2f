package se.selronex.takt.core.diag

import java.util.Locale
import java.util.UUID
import se.selronex.takt.core.erg.Csafe
import se.selronex.takt.core.erg.Pm5Message
import se.selronex.takt.core.erg.Pm5Parser
import se.selronex.takt.core.erg.Pm5Uuids

/**
 * Pure formatting for the raw PM5 BLE trace. Each trace event carries a characteristic UUID, raw bytes and a
 * short text, and this turns it into one timestamped log line.
 */
object ErgTrace {
    const val UNDECODED = "undecoded"

    private const val MILLIS_PER_SECOND = 1000L

    /**
     * One log line for a trace event. [text] carries the event's message; [bytes] its raw payload, rendered as
     * hex. A notify/reply is described via [describe]; when the frame does not decode ([UNDECODED]) a non-blank
     * [text] is kept instead.
     */
    fun line(elapsedMillis: Long, kind: ErgTraceKind, characteristic: UUID?, bytes: ByteArray?, text: String): String {
        // E.g. 12345 ms gives "+12.345".
        val time = String.format(Locale.ROOT, "+%d.%03d", elapsedMillis / MILLIS_PER_SECOND, elapsedMillis % MILLIS_PER_SECOND)
        val detail = body(kind, characteristic, bytes, text)
        // E.g. "+1.250 NOTIFY 180d 0a0b  <detail>": two spaces set the detail apart from the hex.
        return buildString {
            append(time).append(' ').append(kind.name).append(' ')
            append(shortId(characteristic))
            if (bytes != null) append(' ').append(hex(bytes))
            append("  ").append(detail)
        }
    }

    private const val NO_ID = "-"

    fun body(kind: ErgTraceKind, characteristic: UUID?, bytes: ByteArray?, text: String): String {
        // Only inbound frames are decoded; every other kind keeps its own text.
        if (kind != ErgTraceKind.NOTIFY && kind != ErgTraceKind.REPLY) return text
        if (bytes == null || characteristic == null) return text
        // A decoded message wins; an undecoded frame shows the text, or "undecoded" when the text
        // is blank.
        val parsed = describe(characteristic, bytes).takeUnless { it == UNDECODED && text.isNotBlank() }
        return parsed ?: text
    }

    /**
     * Characters 4 to 7 of the canonical string, e.g. "180d" for
     * 0000180d-0000-1000-8000-00805f9b34fb; "-" when absent.
     */
    fun shortId(characteristic: UUID?): String =
        characteristic?.toString()?.substring(4, 8)?.lowercase(Locale.ROOT) ?: NO_ID

    /**
     * Masking makes bytes 0..255, so -1 prints "ff".
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xFF) }

    /** The decoded PM5 message for a frame, or [UNDECODED] when it is not a PM5 characteristic whose
     *  bytes parse. */
    @Suppress("CyclomaticComplexMethod")
    fun describe(characteristic: UUID, bytes: ByteArray): String =
        when (characteristic) {
            // A parser returning null and any unknown characteristic both end as UNDECODED.
            Pm5Uuids.MUX -> Pm5Parser.muxed(bytes)?.toString()
            Pm5Uuids.STATUS -> Pm5Parser.status(bytes)?.let { Pm5Message.Status(it).toString() }
            Pm5Uuids.STATUS1 -> Pm5Parser.status1(bytes)?.let { Pm5Message.Status1(it).toString() }
            Pm5Uuids.STATUS2 -> Pm5Parser.status2(bytes)?.let { Pm5Message.Status2(it).toString() }
            Pm5Uuids.STROKE -> Pm5Parser.stroke(bytes)?.let { Pm5Message.Stroke(it).toString() }
            Pm5Uuids.STROKE_EXTRA -> Pm5Parser.strokeExtra(bytes)?.let { Pm5Message.StrokeExtra(it).toString() }
            Pm5Uuids.SPLIT -> Pm5Parser.split(bytes)?.let { Pm5Message.Split(it).toString() }
            Pm5Uuids.SPLIT_EXTRA -> Pm5Parser.splitExtra(bytes)?.let { Pm5Message.SplitExtra(it).toString() }
            // Control replies are CSAFE frames, so they go through Csafe instead of Pm5Parser.
            Pm5Uuids.CONTROL_NOTIFY ->
                Csafe.reply(bytes)?.let { "reply prev=${it.prevStatus} state=${it.state}" }
            else -> null
        } ?: UNDECODED
}
