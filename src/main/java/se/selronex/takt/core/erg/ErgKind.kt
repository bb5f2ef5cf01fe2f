package se.selronex.takt.core.erg

/**
 * Erg flavours.
 *
 * 1. **Division:** [of] classifies an erg from the PM's machine-type byte.
 * 2. **Presentation:** [paceDistanceM] is the pace unit: 1000 m for a bike, 500 m otherwise.
 *
 * "Unknown" (null / unlisted type) uses the default 500 m pace unit.
 */
enum class ErgKind {
    ROW, SKI, BIKE, UNKNOWN;

    /**
     * Pace is time per this distance: per 1000 m on a bike, per 500 m for ROW, SKI and UNKNOWN.
     */
    val paceDistanceM: Double
        get() = if (this == BIKE) BIKE_PACE_DISTANCE_M else DEFAULT_PACE_DISTANCE_M

    companion object {
        private const val BIKE_PACE_DISTANCE_M = 1000.0

        private const val DEFAULT_PACE_DISTANCE_M = 500.0

        /** Machine-type ids treated as rowing. */
        private val ROW_TYPES = setOf(0, 1, 2, 3, 5, 7, 8, 16, 17, 18, 19, 20, 32, 64)

        /** Machine-type ids treated as SkiErg. */
        private val SKI_TYPES = setOf(128, 143)

        /** Machine-type ids treated as biking. */
        private val BIKE_TYPES = setOf(192, 193, 194, 207)

        /** Classifies an erg from the PM's machine-type byte; null or an unlisted id is [UNKNOWN]. */
        fun of(machineType: Int?): ErgKind =
            when (machineType) {
                // Null is checked before the set lookups. The id sets don't overlap, so branch
                // order doesn't change the result.
                null -> UNKNOWN
                in ROW_TYPES -> ROW
                in SKI_TYPES -> SKI
                in BIKE_TYPES -> BIKE
                else -> UNKNOWN
            }
    }
}
