/*
 * Starts a single session after waiting for any pending race stop and app recovery. A non-erg
 * request becomes DEMO or WATER depending on the demo setting. An erg request needs a non-blank
 * address and opens the trace and hub before recording. The session is aborted when the address is
 * missing or current.start returns false.
 */
package se.selronex.takt.record

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

import se.selronex.takt.TaktApp
import se.selronex.takt.core.SessionSource

/** Coroutine body of `RecordingService.startRecording`: picks the session source and starts the recorder. */
internal suspend fun RecordingService.runStartRecording(
    previousRaceStop: Job?, ergAddress: String?, current: SessionRecorder,
) {
    previousRaceStop?.join()
    (application as TaktApp).recovery.join()
    val app = application as TaktApp
    val source = when {
        requestedSource != SessionSource.ERG ->
            if (app.settings.demoSource.first()) SessionSource.DEMO else SessionSource.WATER
        ergAddress.isNullOrBlank() -> { // an erg session needs an address
            abortSession()
            return
        }
        else -> {
            openTrace(app.settings.ergLog.first())
            adoptHub(ergAddress, ergNameOf(ergAddress), hubFor(ergAddress))
            SessionSource.ERG
        }
    }
    if (!current.start(source)) abortSession()
}
