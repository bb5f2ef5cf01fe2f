package se.selronex.takt.ui.settings

import se.selronex.takt.settings.SavedDevice

/**
 * Folds the settings parts into the [SettingsUiState] shown by the screen.
 *
 * The strap, audio, recording, display and sound parts arrive grouped in two triples and are
 * merged here with the demo, sensor and connection values.
 */
internal fun combineSettingsUiState(
    device: Triple<StrapPart, AudioPart, List<SavedDevice>>,
    voice: Triple<RecordingPart, DisplayPart, SoundPart>,
    demo: DemoPart,
    sensorsBusy: Boolean,
    connection: ConnectionPart,
): SettingsUiState = SettingsUiState(
    device.first.device,
    device.first.connected,
    device.third,
    voice.second.unit,
    device.second.enabled,
    device.second.every,
    device.second.fields,
    voice.second.boost,
    voice.first.autoPause,
    voice.first.rateWindow,
    voice.second.theme,
    voice.second.accents,
    voice.second.forceUnit,
    voice.third.startSounds,
    voice.third.announceSplits,
    demo.source,
    demo.rate,
    demo.still,
    sensorsBusy,
    voice.first.ergProgram,
    connection.ergConnection,
    connection.recording,
    connection.stravaConnected,
)
