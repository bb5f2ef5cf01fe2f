/*
 * Checks ErgTraceFile's line format: each event is stamped with the seconds elapsed since the
 * trace was opened, shown to three decimals, and events after close are dropped. The file is also
 * checked to land directly in the given folder.
 */
package se.selronex.takt.diag

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import se.selronex.takt.core.diag.ErgTraceKind

class ErgTraceFileTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun writesEventsTimedFromOpeningAndNothingAfterClose() {
        var now = 1_000L
        // The clock is read when the trace opens, here at 1_000 ms.
        val trace = ErgTraceFile(tmp.root, { now })
        now = 2_250L
        trace.event(ErgTraceKind.WRITE, null, byteArrayOf(1, -1), "set rate")
        trace.close()
        trace.event(ErgTraceKind.ERROR, null, null, "after close")

        // 2_250 − 1_000 = 1_250 ms prints as +1.250, the bytes 1 and −1 print as hex 01ff, and the
        // null field prints as "-". The event after close is missing.
        assertEquals(listOf("+1.250 WRITE - 01ff  set rate"), trace.file.readLines())
        assertEquals(tmp.root, trace.file.parentFile)
    }
}
