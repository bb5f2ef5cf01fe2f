package se.selronex.takt.ui.settings

import se.selronex.takt.settings.SavedDevice

/** Builds a [StrapPart] from the saved strap and whether it is connected. */
internal object StrapPartFactory {
    /**
     * Suspend operator invoke lets this object serve as a suspending two-argument transform.
     */
    suspend operator fun invoke(device: SavedDevice?, connected: Boolean): StrapPart =
        StrapPart(device, connected)
}
