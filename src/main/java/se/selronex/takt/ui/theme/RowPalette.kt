package se.selronex.takt.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import se.selronex.takt.settings.RowTheme

/**
 * The full set of per-row colours for the three-row display. [DARK_ACCENTS] (white +
 * seafoam/amber/red) is for a black view; [LIGHT_ACCENTS] (black + a deeper variant of
 * each accent hue) is for a white view.
 *
 * When the "coloured rows" setting is off, [of] returns the same background and value
 * text but with the accents collapsed to a muted value colour, and rest and go in
 * [RestAmber].
 */
data class RowPalette(
    val background: Color,
    val value: Color,
    val label: Color,
    val accent: Color,
    val separator: Color,
    val heart: Color,
    val rest: Color,
    val go: Color,
    // Digit colour drawn on the [go] fill.
    val goText: Color,
    val warn: Color,
    val gps: Color,
    val strokeTypical: Color,
    val strokeCurrent: Color,
    // The per-lane hues, in lane order.
    val lanes: List<Color> = DARK_LANES,
) {
    /** Hue [index] of [lanes], wrapping around (also for negative indices). */
    fun laneColor(index: Int): Color = lanes[index.mod(lanes.size)]

    companion object {
        private const val MUTED_ALPHA = 0.7f
        private const val STROKE_TYPICAL_ALPHA = 0.60f

        val DARK_ACCENTS = RowPalette(
            background = Color.Black,
            value = Color.White,
            label = SeafoamBright,
            accent = SeafoamBright,
            separator = Color(0xFF1C2A33).copy(alpha = 0.25f),
            heart = HeartRed,
            rest = RestAmber,
            go = SeafoamBright,
            goText = Color.Black,
            warn = RestAmber,
            gps = ActiveGreen,
            strokeTypical = StrokeTypicalDark,
            strokeCurrent = StrokeCurrentDark,
        )

        private val LIGHT_ACCENTS = RowPalette(
            background = Color.White,
            value = Color.Black,
            label = Color(0xFF424242),
            accent = Navy,
            separator = Color(0xFFBDBDBD),
            heart = ErrorRed,
            rest = RestAmber,
            go = Navy,
            goText = Color.White,
            warn = AmberDeep,
            gps = ActiveGreenDeep,
            strokeTypical = StrokeTypicalLight,
            strokeCurrent = StrokeCurrentLight,
            lanes = LIGHT_LANES,
        )

        /**
         * The row palette for [theme] (System resolves against [systemDark]),
         * accent colours by [accents]. When [accents] is off the accents collapse to
         * the muted value colour.
         */
        fun of(theme: RowTheme, accents: Boolean, systemDark: Boolean): RowPalette {
            // SYSTEM picks DARK_ACCENTS or LIGHT_ACCENTS by systemDark. Adding a RowTheme value
            // breaks this exhaustive when until it is handled here.
            val palette =
                when (theme) {
                    RowTheme.DARK -> DARK_ACCENTS
                    RowTheme.LIGHT -> LIGHT_ACCENTS
                    RowTheme.SYSTEM ->
                        if (systemDark) DARK_ACCENTS else LIGHT_ACCENTS
                }
            // With accents on, the theme palette is returned as is. Below, only accent fields
            // change, so background, value, separator, warn and lanes keep their themed colours.
            if (accents) return palette
            // Example: on the dark palette this is white at 0.7 alpha, on the light one black at
            // 0.7 alpha.
            val neutral = palette.value.copy(alpha = MUTED_ALPHA)
            // Rest and go are RestAmber in both themes, so goText is black on either background.
            // The stroke pair differs only by alpha: typical at 0.60, current at full value.
            return palette.copy(
                label = neutral,
                accent = neutral,
                heart = neutral,
                rest = RestAmber,
                go = RestAmber,
                goText = Color.Black,
                gps = palette.value,
                strokeTypical = palette.value.copy(alpha = STROKE_TYPICAL_ALPHA),
                strokeCurrent = palette.value,
            )
        }
    }
}

/**
 * The six lane hues, in lane order, picked for the dark vs. white background
 * ([RowPalette.laneColor]).
 */
internal val DARK_LANES =
    listOf(
        SeafoamBright,
        AmberBright,
        HeartRed,
        Color(0xFF64B5F6), // light blue
        Color(0xFFB388FF), // light purple
        ActiveGreen,
    )
/**
 * This keeps the same six-entry order as DARK_LANES, so a lane index gets the matching slot in
 * either theme. laneColor wraps modulo six, so lane 6 reuses lane 0's hue.
 */
internal val LIGHT_LANES =
    listOf(
        Navy,
        AmberDeep,
        ErrorRed,
        Color(0xFF1565C0), // blue
        Color(0xFF6A1B9A), // purple
        ActiveGreenDeep,
    )

/** The [RowPalette] for this theme (resolving [RowTheme.SYSTEM] against the system) and accents. */
@Composable
fun rememberRowPalette(theme: RowTheme, accents: Boolean): RowPalette = RowPalette.of(theme, accents, isSystemInDarkTheme())
