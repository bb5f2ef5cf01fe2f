package se.selronex.takt.ui.settings

/**
 * No-op action for places that need a suspend callback.
 */
internal class EmptySuspendAction : suspend () -> Unit {
    override suspend fun invoke() {
        //intentionally empty
    }
}
