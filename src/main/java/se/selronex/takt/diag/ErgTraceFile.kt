package se.selronex.takt.diag

import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import se.selronex.takt.core.diag.ErgTrace
import se.selronex.takt.core.diag.ErgTraceKind
import se.selronex.takt.core.diag.ErgTraceSink

/**
 * The raw PM5 BLE trace on disk: one [ErgTrace] line per event in `erg-<stamp>.log` under [dir],
 * timed from when the file was opened by [clock]. Events may come from several threads; after
 * [close] they are dropped.
 */
class ErgTraceFile(dir: File, private val clock: () -> Long) : ErgTraceSink {
    private val startMillis = clock()
    val file: File = newFile(dir)
    private var writer: BufferedWriter? = file.bufferedWriter()

    @Synchronized
    override fun event(kind: ErgTraceKind, characteristic: UUID?, bytes: ByteArray?, text: String) {
        val w = writer ?: return
        try {
            w.write(ErgTrace.line(clock() - startMillis, kind, characteristic, bytes, text))
            w.newLine()
            // Flushed per line, so the file can be shared while the link is still live.
            w.flush()
        } catch (e: IOException) {
            // A full or removed disk ends the trace, not the link that reports into it.
            Diag.w(TAG, "Writing the erg trace failed", e)
            runCatching { w.close() }
            writer = null
        }
    }

    @Synchronized
    fun close() {
        writer?.close()
        writer = null
    }

    private fun newFile(dir: File): File {
        dir.mkdirs()
        // Second precision; a second file in the same second gets a -2, -3, ... suffix.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(startMillis))
        var candidate = File(dir, "erg-$stamp.log")
        var suffix = 2
        while (candidate.exists()) candidate = File(dir, "erg-$stamp-${suffix++}.log")
        return candidate
    }

    private companion object {
        const val TAG = "ErgTraceFile"
    }
}
