package se.selronex.takt.settings

/**
 * The rowing-mode palette:
 *  - [DARK] — always-dark surface.
 *  - [LIGHT] — always-light surface.
 *  - [SYSTEM] — follow the device theme.
 */
enum class RowTheme { DARK, LIGHT, SYSTEM }
