package se.selronex.takt.core.demo

import kotlin.math.PI
import kotlin.math.sin

/** A stroke rate that drifts sinusoidally around a base. */
class DemoRate(private val baseSpm: Int, private val driftSpm: Double = 1.0, private val periodMillis: Long = 60_000) {
    /**
     * E.g. base 24, drift 1, period 60 s: 25 spm at 15 s, 23 at 45 s.
     */
    fun spmAt(elapsedMillis: Long): Double =
        baseSpm + driftSpm * sin(2 * PI * elapsedMillis / periodMillis)
}
