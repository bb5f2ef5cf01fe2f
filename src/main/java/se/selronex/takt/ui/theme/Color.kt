package se.selronex.takt.ui.theme

import androidx.compose.ui.graphics.Color

// The seafoam / amber / navy palette. `SeafoamBright` / `AmberBright` are lighter
// variants of the base tones; the `*Deep` tones are darker ones.
val Navy = Color(0xFF0F4C75)
val NavyContainer = Color(0xFFD6E8F5)
val Seafoam = Color(0xFF1B998B)
val SeafoamContainer = Color(0xFFCDEFE9)
val Amber = Color(0xFFF4A300)
val ErrorRed = Color(0xFFC62828)
val SeafoamBright = Color(0xFF5FD3C3)
val AmberBright = Color(0xFFFFC247)
val HeartRed = Color(0xFFFF5252)
val ActiveGreen = Color(0xFF00E676)
// A darker green for light-theme use.
val ActiveGreenDeep = Color(0xFF1B7F3B)
val StopRed = Color(0xFFB71C1C)
val InactiveGrey = Color(0xFF616161)
val SeafoamDeep = Color(0xFF124B44)
/**
 * Same value as SeafoamContainer.
 */
val SeafoamPale = Color(0xFFCDEFE9)
val RestAmber = Color(0xFFFFB300)
val AmberDeep = Color(0xFFB26A00)
/**
 * The Dark stroke pair is used by the black-background row palette and the Light pair by the white
 * one.
 */
val StrokeTypicalDark = Color(0xFF64B5F6)
val StrokeCurrentDark = Color(0xFFFF5252)
val StrokeTypicalLight = Color(0xFF1565C0)
val StrokeCurrentLight = Color(0xFFD32F2F)
