package se.selronex.takt.ui.settings

import se.selronex.takt.settings.SavedDevice

/** The saved strap and whether it is connected now. */
internal data class StrapPart(
    val device: SavedDevice?,
    val connected: Boolean,
)
