package se.selronex.takt.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle

/** Material 3 type scale in the system font; the app ships no font files. */
val taktTypography = Typography()

/** Tabular figures: every digit takes the same width, so changing values don't jump. */
private val NumericStyle = TextStyle(fontFeatureSettings = "tnum")

/** The style for numbers, merged over a text style of the scale or used as it is. */
val Typography.numeric: TextStyle
    get() = NumericStyle
