package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

import se.selronex.takt.core.geo.Fix

/**
 * Picks the real or demo location source per session, reading the demo flag once when
 * the flow is collected.
 */
class SwitchingLocationSource(
    private val useDemo: suspend () -> Boolean,
    private val real: LocationSource,
    private val demo: () -> LocationSource,
) : LocationSource {
    /**
     * Two collections read the flag twice, so they can get different sources if it changed between
     * them.
     */
    override fun fixes(): Flow<Fix> = flow { emitAll((if (useDemo()) demo() else real).fixes()) }
}
