package se.selronex.takt.ui.settings

import se.selronex.takt.record.ErgConnection

internal object ConnectionPartFactory {
    /**
     * Connected and scanning are both Boolean, so swapped arguments still compile.
     */
    suspend operator fun invoke(
        connection: ErgConnection?,
        connected: Boolean,
        scanning: Boolean,
    ): ConnectionPart = ConnectionPart(connection, connected, scanning)
}
