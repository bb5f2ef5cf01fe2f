package se.selronex.takt.record

import kotlinx.coroutines.flow.combine
import se.selronex.takt.TaktApp

/** Combines the auto-pause, rate-window and erg-program settings into [RecorderOptions] and stores each on the service. */
internal suspend fun RecordingService.collectRecorderOptions(app: TaktApp) {
    // combine emits nothing until all three settings have emitted once, then re-emits on any
    // change.
    combine(app.settings.autoPause, app.settings.rateWindow, app.settings.ergProgram, ::RecorderOptions)
        .collect(CurrentOptionsCollector(service = this))
}
