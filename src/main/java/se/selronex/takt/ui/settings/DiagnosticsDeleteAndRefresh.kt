package se.selronex.takt.ui.settings

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import se.selronex.takt.core.diag.DiagLog
import se.selronex.takt.diag.TraceRecorder

/**
 * Deletes [target] via [recorder] on the IO dispatcher, then refreshes the
 * log lines and the trace list.
 */
internal suspend fun deleteAndRefresh(
    recorder: TraceRecorder,
    target: File,
    log: DiagLog,
    logLines: MutableState<List<String>>,
    traces: MutableState<List<TraceRow>>
) {
    // withContext suspends until the delete finishes, so the refresh below never lists the removed
    // file.
    withContext(Dispatchers.IO) { recorder.delete(target) }
    refresh(log, logLines, recorder, traces)
}
