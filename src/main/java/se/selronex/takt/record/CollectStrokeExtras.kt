package se.selronex.takt.record

import kotlinx.coroutines.flow.catch

/** Bridges the erg's stroke extras onto the recorder. */
internal suspend fun SessionRecorder.collectStrokeExtras(ergSource: ErgSource) {
    // catch sits upstream of collect, so only source failures reach onStrokeExtrasFailed.
    ergSource
        .strokeExtras()
        .catch { failure -> onStrokeExtrasFailed(failure) }
        .collect { extras -> onErgStrokeExtra(extras) }
}
