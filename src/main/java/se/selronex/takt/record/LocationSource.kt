package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import se.selronex.takt.core.geo.Fix

/**
 * Where the boat is: a stream of position fixes.
 */
public interface LocationSource {
    /**
     * Emits position fixes; this interface sets no rate or accuracy.
     */
    public fun fixes(): Flow<Fix>
}
