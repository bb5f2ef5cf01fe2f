package se.selronex.takt.core.metrics

/** A metric a display slot can show. */
enum class Field {
    RATE,             // strokes per minute
    SPLIT,            // /500 pace
    SPEED,            // m/s
    DISTANCE,         // total metres
    TIME,             // elapsed as m:ss
    STROKES,
    DISTANCE_PER_STROKE,
    HEART_RATE,
    AVG_RATE,         // this piece so far: mean stroke rate
    AVG_SPLIT,        // this piece so far: mean /500 pace
    PROJECTED,        // at the current pace, metres left over from a whole number of splits
    CLOCK,            // wall-clock time of day ("where am I in my day")
    REMAINING,        // work time left to a watched target ("when do I stop")
    POWER,            // watts — live off an erg; otherwise the speed→watts estimate
    /**
     * next() follows declaration order and wraps from DRAG back to RATE, so reordering or
     * inserting entries changes the tap-to-swap cycle.
     */
    DRAG,             // the erg's drag factor (machine character; erg only)
}

/** Cycle to the next field — for the tap-to-swap interaction. */
fun Field.next(): Field = Field.entries[(ordinal + 1) % Field.entries.size]
