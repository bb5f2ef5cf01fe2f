package se.selronex.takt.ui.settings

import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.record.ErgConnection
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.settings.SettingsStore

/** State shown by the settings screen. */
data class SettingsUiState(
    val hr: SavedDevice? = null,
    val hrConnected: Boolean = false,
    val ergs: List<SavedDevice> = emptyList(),
    val speedUnit: SpeedUnit = SpeedUnit.MPS,

    val audioEnabled: Boolean = false,
    val audioEveryStrokes: Int = SettingsStore.DEFAULT_AUDIO_EVERY_STROKES,
    val audioFields: Set<Field> = emptySet(),

    val brightnessBoost: Boolean = true,
    val autoPause: Boolean = true,
    val rateWindow: Int = SettingsStore.DEFAULT_RATE_WINDOW,
    val rowTheme: RowTheme = RowTheme.DARK,
    val rowAccents: Boolean = true,

    val forceUnit: ForceUnit = ForceUnit.N,
    val startSounds: Boolean = true,
    val announceSplits: Boolean = true,

    val demoSource: Boolean = false,
    val demoRate: Int = SettingsStore.DEFAULT_DEMO_RATE,
    val demoStill: Boolean = false,

    val ergLog: Boolean = false,

    // ergConnection is null when there is no erg link.
    val ergProgram: Boolean = true,
    val ergConnection: ErgConnection? = null,

    val recording: Boolean = false,
    val stravaConnected: Boolean = false,
)
