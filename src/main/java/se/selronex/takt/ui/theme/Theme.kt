/*
 * Supplies the app's Material 3 look: a light and a dark colour scheme, a set of rounded corner
 * shapes, and a composable that wraps any UI in them. The dark flag picks one scheme, and that
 * scheme goes to MaterialTheme together with TaktShapes and taktTypography. A full-window Surface
 * then paints the scheme's background behind the content.
 */
package se.selronex.takt.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Any colour role not named here keeps the lightColorScheme default. The container tiers step from
 * surfaceContainerLowest, which is the same white as surface, to surfaceContainerHighest;
 * surfaceContainerHigh reuses the surfaceVariant value.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Navy,
    onPrimary = Color.White,
    primaryContainer = NavyContainer,
    onPrimaryContainer = Color(0xFF0B2F4A),
    inversePrimary = Color(0xFF8EC5EA),

    secondary = Seafoam,
    onSecondary = Color.White,
    secondaryContainer = SeafoamContainer,
    onSecondaryContainer = Color(0xFF0A3B35),

    tertiary = Amber,
    onTertiary = Color(0xFF3A2600),
    tertiaryContainer = Color(0xFFFFE3A8),
    onTertiaryContainer = Color(0xFF4A3000),

    background = Color(0xFFF4F7F9),
    onBackground = Color(0xFF0E1A22),
    surface = Color.White,
    onSurface = Color(0xFF0E1A22),
    surfaceVariant = Color(0xFFE6EDF2),
    onSurfaceVariant = Color(0xFF3F505B),
    // M3 tints elevated surfaces with the primary colour in the navy tonal palette.
    surfaceTint = Navy,
    inverseSurface = Color(0xFF1B2A33),
    inverseOnSurface = Color(0xFFEAF1F5),

    error = ErrorRed,
    onError = Color.White,
    errorContainer = Color(0xFFFADAD8),
    onErrorContainer = Color(0xFF5C1010),

    outline = Color(0xFFB7C5CF),
    outlineVariant = Color(0xFFD5DEE5),
    surfaceContainer = Color(0xFFEEF3F6),
    surfaceContainerLow = Color(0xFFF9FBFC),
    surfaceContainerLowest = Color.White,
    surfaceContainerHigh = Color(0xFFE6EDF2),
    surfaceContainerHighest = Color(0xFFDDE6EC),
)

/**
 * This mirrors the light scheme. Its primary is the light scheme's inversePrimary, and its
 * inversePrimary is Navy, so inverse-coloured elements match the other mode. surfaceTint follows
 * primary, and surfaceContainerHigh again equals surfaceVariant.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF8EC5EA),
    onPrimary = Color(0xFF05263D),
    primaryContainer = Color(0xFF163B55),
    onPrimaryContainer = Color(0xFFD6E8F5),
    inversePrimary = Navy,

    secondary = SeafoamBright,
    onSecondary = Color(0xFF00332D),
    secondaryContainer = SeafoamDeep,
    onSecondaryContainer = SeafoamPale,

    tertiary = AmberBright,
    onTertiary = Color(0xFF3A2600),
    tertiaryContainer = Color(0xFF5C3F00),
    onTertiaryContainer = Color(0xFFFFE3A8),

    background = Color(0xFF0B1419),
    onBackground = Color(0xFFE3EBF0),
    surface = Color(0xFF121C23),
    onSurface = Color(0xFFE3EBF0),
    surfaceVariant = Color(0xFF1C2A33),
    onSurfaceVariant = Color(0xFFB4C3CD),
    surfaceTint = Color(0xFF8EC5EA),
    inverseSurface = Color(0xFFE3EBF0),
    inverseOnSurface = Color(0xFF1B2A33),

    error = Color(0xFFFF8A80),
    onError = Color(0xFF5C0A0A),
    errorContainer = Color(0xFF7A1B1B),
    onErrorContainer = Color(0xFFFADAD8),

    outline = Color(0xFF44555F),
    outlineVariant = Color(0xFF2B3A44),
    surfaceContainer = Color(0xFF162129),
    surfaceContainerLow = Color(0xFF0F181E),
    surfaceContainerLowest = Color(0xFF080F13),
    surfaceContainerHigh = Color(0xFF1C2A33),
    surfaceContainerHighest = Color(0xFF24343E),
)

/** M3 shapes with rounded small, medium and large corners. */
private val TaktShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(22.dp),
)

/** Material 3 theme for Takt, light/dark following the system by default. */
@Composable
fun TaktTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to isSystemInDarkTheme(), which is read during composition, so the scheme
    // follows system changes on recomposition. Callers such as previews or tests can pass a fixed
    // value instead.
    val colorScheme = if (darkTheme) DarkColors else LightColors
    // The scheme, shapes and typography given here apply to every composable inside content.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = TaktShapes,
        typography = taktTypography,
    ) {
        // Paint the whole window with the M3 background.
        Surface(modifier = Modifier.fillMaxSize(), color = colorScheme.background) {
            // Because the Surface colour is the scheme's background, Material 3 gives the content
            // onBackground as its default content colour for text and icons.
            content()
        }
    }
}
