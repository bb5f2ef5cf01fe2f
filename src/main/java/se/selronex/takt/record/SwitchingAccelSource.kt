package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

import se.selronex.takt.core.stroke.AccelSample

// The source is chosen per session when the flow is collected; the demo source is only
// built then. The picker is `suspend` because reading the flag is.
class SwitchingAccelSource(
    private val useDemo: suspend () -> Boolean,
    private val real: AccelSource,
    private val demo: () -> AccelSource,
) : AccelSource {
    /**
     * Every collection reads the flag again and builds a fresh demo source, so the choice never
     * changes mid-stream.
     */
    override fun samples(): Flow<AccelSample> = flow { emitAll((if (useDemo()) demo() else real).samples()) }
}
