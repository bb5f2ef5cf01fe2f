package se.selronex.takt.ui.settings

import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.record.ErgConnection
import se.selronex.takt.settings.RowTheme

/** Spoken feedback: on or off, every how many strokes, and which fields. */
internal data class AudioPart(
    val enabled: Boolean,
    val every: Int,
    val fields: Set<Field>,
)

/** Display tuning of the row screen. */
internal data class DisplayPart(
    val speedUnit: SpeedUnit,
    val brightnessBoost: Boolean,
    val rowTheme: RowTheme,
    val rowAccents: Boolean,
    val forceUnit: ForceUnit,
)

/** Recording behaviour: auto-pause, the rate window and whether the erg is programmed. */
internal data class RecordingPart(
    val autoPause: Boolean,
    val rateWindow: Int,
    val showProgram: Boolean,
)

/** The demo source: on or off, its stroke rate, and whether it stands still. */
internal data class DemoPart(
    val demo: Boolean,
    val rate: Int,
    val still: Boolean,
)

/** The erg link, whether a session or race is using the sensors, and the Strava link. */
internal data class ConnectionPart(
    val ergConnection: ErgConnection?,
    val sessionLive: Boolean,
    val stravaConnected: Boolean,
)
