package se.selronex.takt.record

import kotlinx.coroutines.flow.catch

import se.selronex.takt.diag.Diag

/**
 * Bridges the erg's raw force curves onto the recorder. A failing flow is logged and ends the
 * collection.
 */
internal suspend fun SessionRecorder.collectForceCurves(ergSource: ErgSource) {
    // Only source failures are logged; an exception thrown by onErgForceCurve still propagates.
    ergSource.forceCurves().catch { Diag.e("SessionRecorder", "Erg force curves failed", it) }.collect { curve ->
        onErgForceCurve(curve)
    }
}
