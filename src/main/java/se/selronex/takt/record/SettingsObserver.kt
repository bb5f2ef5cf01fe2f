package se.selronex.takt.record

import kotlinx.coroutines.flow.combine
import se.selronex.takt.TaktApp

/**
 * Listens to the user's settings and pushes the relevant ones into the running [RecordingService].
 */
internal class SettingsObserver(
    private val app: TaktApp,
    private val service: RecordingService,
) {
    suspend fun run() {
        // Nothing reaches the collector until all six settings have emitted once; after that, any
        // single change re-emits the full set.
        combine(
            combine(app.settings.audioEnabled, app.settings.audioEveryStrokes, app.settings.audioFields, ::Triple),
            combine(app.settings.speedUnit, app.settings.startSounds, app.settings.announceSplits, ::Triple),
            service::announcementPolicy,
        ).collect { policy ->
            // A null policy is stored too, replacing any previous policy when audio is off.
            service.policy = policy
        }
    }
}
