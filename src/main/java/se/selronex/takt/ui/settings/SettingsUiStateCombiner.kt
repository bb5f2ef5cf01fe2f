package se.selronex.takt.ui.settings

import se.selronex.takt.settings.SavedDevice

/**
 * Folds the settings parts into the [SettingsUiState] shown by the screen.
 *
 * The strap, audio, recording, display and sound parts arrive grouped in two triples and are
 * merged here with the demo, erg log and connection values.
 */
internal fun combineSettingsUiState(
    strapAudioErgs: Triple<StrapPart, AudioPart, List<SavedDevice>>,
    recordingDisplaySound: Triple<RecordingPart, DisplayPart, SoundPart>,
    demo: DemoPart,
    ergLog: Boolean,
    connection: ConnectionPart,
): SettingsUiState = SettingsUiState(
    strapAudioErgs.first.device,
    strapAudioErgs.first.connected,
    strapAudioErgs.third,
    recordingDisplaySound.second.speedUnit,
    strapAudioErgs.second.enabled,
    strapAudioErgs.second.every,
    strapAudioErgs.second.fields,
    recordingDisplaySound.second.brightnessBoost,
    recordingDisplaySound.first.autoPause,
    recordingDisplaySound.first.rateWindow,
    recordingDisplaySound.second.rowTheme,
    recordingDisplaySound.second.rowAccents,
    recordingDisplaySound.second.forceUnit,
    recordingDisplaySound.third.startSounds,
    recordingDisplaySound.third.announceSplits,
    demo.demo,
    demo.rate,
    demo.still,
    ergLog,
    recordingDisplaySound.first.showProgram,
    connection.ergConnection,
    connection.sessionLive,
    connection.stravaConnected,
)
