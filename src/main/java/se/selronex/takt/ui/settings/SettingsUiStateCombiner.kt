package se.selronex.takt.ui.settings

import se.selronex.takt.settings.SavedDevice

/**
 * Folds the settings parts into the [SettingsUiState] shown by the screen.
 *
 * The strap, audio, recording, display and sound parts arrive grouped in two triples and are
 * merged here with the demo, erg log and connection values.
 */
internal fun combineSettingsUiState(
    device: Triple<StrapPart, AudioPart, List<SavedDevice>>,
    voice: Triple<RecordingPart, DisplayPart, SoundPart>,
    demo: DemoPart,
    ergLog: Boolean,
    connection: ConnectionPart,
): SettingsUiState = SettingsUiState(
    device.first.device,
    device.first.connected,
    device.third,
    voice.second.speedUnit,
    device.second.enabled,
    device.second.every,
    device.second.fields,
    voice.second.brightnessBoost,
    voice.first.autoPause,
    voice.first.rateWindow,
    voice.second.rowTheme,
    voice.second.rowAccents,
    voice.second.forceUnit,
    voice.third.startSounds,
    voice.third.announceSplits,
    demo.demo,
    demo.rate,
    demo.still,
    ergLog,
    voice.first.showProgram,
    connection.ergConnection,
    connection.sessionLive,
    connection.stravaConnected,
)
