package se.selronex.takt.record

import se.selronex.takt.TaktApp

/** Collects the store's [RecorderOptions] (auto-pause, rate window, erg program) and stores each on the service. */
internal suspend fun RecordingService.collectRecorderOptions(app: TaktApp) {
    // The store's combine emits nothing until all three settings have emitted once, then re-emits
    // on any change.
    app.settings.recorderOptions.collect { options ->
        // Each emission overwrites the previous options; only the latest is kept.
        currentOptions = options
    }
}
