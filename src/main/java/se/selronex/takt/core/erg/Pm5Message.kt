package se.selronex.takt.core.erg

/**
 * A decoded PM5 message, each wrapping one decoded data value.
 */
sealed interface Pm5Message {
    /** Force-curve message. */
    data class ForceCurve(val value: ErgForceCurve) : Pm5Message

    /** Workout summary message. */
    data class Summary(val value: ErgWorkoutSummary) : Pm5Message

    /** Status message. */
    data class Status(val value: ErgStatus) : Pm5Message

    /** Status1 message. */
    data class Status1(val value: ErgStatus1) : Pm5Message

    /** Status2 message. */
    data class Status2(val value: ErgStatus2) : Pm5Message

    /** Stroke data message. */
    data class Stroke(val value: ErgStroke) : Pm5Message

    /** Extra stroke data message. */
    data class StrokeExtra(val value: ErgStrokeExtra) : Pm5Message

    /** Split data message. */
    data class Split(val value: ErgSplit) : Pm5Message

    /** Extra split data message. */
    data class SplitExtra(val value: ErgSplitExtra) : Pm5Message
}
