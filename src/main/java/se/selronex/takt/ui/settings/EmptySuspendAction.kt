package se.selronex.takt.ui.settings

/**
 * No-op action for places that need a suspend callback.
 */
private class EmptySuspendAction : suspend () -> Unit {
    override suspend fun invoke() {
        //intentionally empty
    }
}
