package se.selronex.takt.ui

import java.io.File
import se.selronex.takt.diag.TraceRecorder

/**
 * Usable wherever a (File) -> Unit callback is expected; forwards the file unchanged.
 */
internal class ActiveErgLogSetter(
    private val recorder: TraceRecorder,
) : (File) -> Unit {
    override fun invoke(file: File) = recorder.setActiveErgLog(file)
}
