package se.selronex.takt.record

import kotlinx.coroutines.flow.first
import se.selronex.takt.TaktApp

internal class DemoLanesReader(
    private val app: TaktApp,
) {
    /**
     * Takes only the first demoRate value and stops collecting, so later changes are not seen.
     */
    suspend operator fun invoke(): Int = app.settings.demoRate.first()
}
