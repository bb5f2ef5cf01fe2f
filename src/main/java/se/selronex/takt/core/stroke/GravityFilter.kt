package se.selronex.takt.core.stroke

/** Gravity estimate from a one-pole low-pass filter, and the linear acceleration left
 *  after subtracting it. */
class GravityFilter(timeConstantSeconds: Float) {
    val gravity = FloatArray(3)
    private val linear = FloatArray(3)
    private val ratePerSecond = 1f / timeConstantSeconds
    private var count = 0

    // The first sample sets the estimate; early samples are averaged at least evenly.
    fun linear(x: Float, y: Float, z: Float, dtSeconds: Float): FloatArray {
        val alpha =
            if (count == 0) {
                1f
            } else {
                // alpha is dt/τ, capped at 1 and never below 1/(count+1), so early samples form a
                // running mean. Example: count 1, dt 0.02, τ 1 raises 0.02 to 0.5.
                minOf(1f, dtSeconds * ratePerSecond).coerceAtLeast(1f / (count + 1))
            }
        gravity[0] += alpha * (x - gravity[0])
        gravity[1] += alpha * (y - gravity[1])
        gravity[2] += alpha * (z - gravity[2])
        if (count < Int.MAX_VALUE) count++
        linear[0] = x - gravity[0]
        linear[1] = y - gravity[1]
        linear[2] = z - gravity[2]
        // The same buffer is returned and overwritten on every call.
        return linear
    }

    // The next sample after a reset replaces the estimate outright.
    fun reset() {
        // gravity keeps its old values until alpha 1 overwrites them.
        count = 0
    }
}
