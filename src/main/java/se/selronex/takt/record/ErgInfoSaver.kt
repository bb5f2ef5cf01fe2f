package se.selronex.takt.record

import se.selronex.takt.TaktApp

/**
 * Saves the erg's serial and firmware into the settings and returns when done.
 */
internal class ErgInfoSaver(
    private val app: TaktApp,
    private val serial: String?,
    private val firmware: String?,
) {
    /**
     * Suspends until the settings write returns, so callers can run steps after it.
     */
    suspend operator fun invoke() {
        app.settings.setErgLastInfo(serial, firmware)
    }
}
