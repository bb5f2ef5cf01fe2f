package se.selronex.takt.settings

import java.util.UUID
import se.selronex.takt.core.erg.Pm5Uuids
import se.selronex.takt.hr.HeartRateUuids

/**
 * Which kind of sensor a saved device entry is.
 */
enum class SensorKind {
    /**
     * SavedDevice serializes these by name, so renaming a constant changes stored entries.
     */
    HEART_RATE,
    ERG;

    companion object {
        /**
         * Map a service [uuid] to its [SensorKind], or null if it isn't a
         * known sensor service.
         */
        fun fromService(uuid: UUID): SensorKind? = when (uuid) {
            // Matches by UUID equality; any other service returns null.
            HeartRateUuids.SERVICE -> HEART_RATE
            Pm5Uuids.DISCOVERY -> ERG
            else -> null
        }
    }
}
