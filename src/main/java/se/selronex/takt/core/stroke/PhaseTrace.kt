package se.selronex.takt.core.stroke

/** A trace of values over normalised stroke phase. */
class PhaseTrace(
    /** Phase of each point */
    val phase: FloatArray,
    /** One value per phase */
    val value: FloatArray,
)
