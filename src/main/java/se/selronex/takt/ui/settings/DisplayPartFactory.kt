package se.selronex.takt.ui.settings

import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.settings.RowTheme

internal object DisplayPartFactory {
    /**
     * Both show flags are Boolean, so passing them swapped still compiles without error.
     */
    suspend operator fun invoke(
        speedUnit: SpeedUnit,
        showSpeed: Boolean,
        theme: RowTheme,
        showForce: Boolean,
        forceUnit: ForceUnit,
    ): DisplayPart = DisplayPart(speedUnit, showSpeed, theme, showForce, forceUnit)
}
