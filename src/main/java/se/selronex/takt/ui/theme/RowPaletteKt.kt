@file:JvmName("RowPaletteKt")

package se.selronex.takt.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import se.selronex.takt.settings.RowTheme

/**
 * The six lane hues, in lane order, picked for the dark vs. white background
 * ([RowPalette.laneColor]).
 */
internal val DARK_LANES =
    listOf(
        Color(0xFF5FD3C3), // SeafoamBright
        Color(0xFFFFC247), // AmberBright
        Color(0xFFFF5252), // HeartRed
        Color(0xFF64B5F6), // light blue
        Color(0xFFB388FF), // light purple
        Color(0xFF00E676), // ActiveGreen
    )
/**
 * This keeps the same six-entry order as DARK_LANES, so a lane index gets the matching slot in
 * either theme. laneColor wraps modulo six, so lane 6 reuses lane 0's hue.
 */
internal val LIGHT_LANES =
    listOf(
        Color(0xFF0F4C75), // Navy
        Color(0xFFB26A00), // AmberDeep
        Color(0xFFC62828), // ErrorRed
        Color(0xFF1565C0), // blue
        Color(0xFF6A1B9A), // purple
        Color(0xFF1B7F3B), // ActiveGreenDeep
    )

/** The [RowPalette] for this theme (resolving [RowTheme.SYSTEM] against the system) and accents. */
@Composable
fun rememberRowPalette(theme: RowTheme, accents: Boolean): RowPalette = RowPalette.of(theme, accents, isSystemInDarkTheme())
