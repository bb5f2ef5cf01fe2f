package se.selronex.takt.core.metrics

/** Unit for displaying speed. */
enum class SpeedUnit {
    /** Kilometres per hour. */
    KMH,
    /** Metres per second. */
    MPS,
}
