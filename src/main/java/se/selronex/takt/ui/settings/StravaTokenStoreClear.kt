package se.selronex.takt.ui.settings

import se.selronex.takt.strava.StravaTokenStore

internal class StravaTokenStoreClear(
    private val store: StravaTokenStore,
) : suspend () -> Unit {
    /**
     * Every invocation forwards to clear on the wrapped store, returning its result.
     */
    override suspend fun invoke() = store.clear()
}
