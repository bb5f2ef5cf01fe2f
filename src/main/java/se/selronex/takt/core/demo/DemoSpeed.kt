package se.selronex.takt.core.demo

/**
 * Mock-demo boat speed derived from the stroke rate.
 */
object DemoSpeed {
    /** Linear cadence→split stand-in, in seconds per 500 m: 1:59 at 24 spm, 1:46 at 30.5 spm. */
    fun splitSeconds(spm: Double): Double = 95.0 + (36.0 - spm) * 2.0

    /**
     * E.g. 24 spm gives a 119 s split, 500 / 119 ≈ 4.20 m/s.
     */
    fun mps(spm: Double): Double = 500.0 / splitSeconds(spm)
}
