package se.selronex.takt.record

import se.selronex.takt.erg.ErgHub

/**
 * Holds no state, so one instance can stop any hub passed in.
 */
internal class HubStopperTask : suspend (ErgHub) -> Unit {
    // The default stopper stops every peer on the hub.
    override suspend fun invoke(hub: ErgHub) {
        hub.stopAll()
    }
}
