package se.selronex.takt.core.stroke

import kotlin.math.PI

/** RC low-pass whose smoothing follows the real, possibly uneven sample interval. */
class LowPass(cutoffHz: Float) {
    private val timeConstant = 1f / (2f * PI.toFloat() * cutoffHz)
    private var initialised = false
    private var output = 0f

    fun filter(value: Float, dtSeconds: Float): Float {
        if (!initialised) {
            output = value
            initialised = true
        } else {
            // Weight is dt/(τ+dt). At 5 Hz, τ≈0.0318 s, so dt 0.02 s gives about 0.386.
            output += (dtSeconds / (timeConstant + dtSeconds)) * (value - output)
        }
        return output
    }

    // Flips the sign of the held output.
    fun negate() {
        output = -output
    }

    fun reset() {
        initialised = false
    }
}
