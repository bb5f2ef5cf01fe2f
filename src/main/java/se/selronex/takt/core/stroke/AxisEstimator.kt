package se.selronex.takt.core.stroke

import kotlin.math.sqrt

/** Live estimator for the dominant direction of horizontal acceleration.
 *
 *  [add] removes the component along gravity from each linear-acceleration sample and keeps
 *  the remainder in a time-bounded ring, with running sums so the covariance is available in
 *  O(1). [axis] returns the dominant eigenvector of that covariance by power iteration: fifty
 *  steps on the first solve, four steps warm-started from the previous result afterwards.
 *  The sign is arbitrary until [lockSign] fixes it.
 */
class AxisEstimator(
    private val windowNanos: Long,
) {
    var signLocked: Boolean = false
        private set

    // Ring of recent samples in parallel arrays plus running covariance sums, so [add] is O(1).
    private val capacity = DetectorConstants.AXIS_RING_CAPACITY
    private val times = LongArray(capacity)
    private val hx = FloatArray(capacity)
    private val hy = FloatArray(capacity)
    private val hz = FloatArray(capacity) // remainder after removing the gravity component
    private var tail = 0
    private var size = 0
    private var sx = 0.0
    private var sy = 0.0
    private var sz = 0.0
    private var sxx = 0.0
    private var sxy = 0.0
    private var sxz = 0.0
    private var syy = 0.0
    private var syz = 0.0
    private var szz = 0.0

    // Carried warm-start state (device coords); meaningless until hasAxis.
    private var hasAxis = false
    private val current = FloatArray(3)
    private val locked = FloatArray(3)

    /** Adds one sample; ignored while gravity is (near) zero. */
    fun add(timeNanos: Long, linear: FloatArray, gravity: FloatArray) {
        val gravityNorm = sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2])
        // Skips normalising by a near-zero length, which would blow up the unit vector.
        if (gravityNorm < 1e-3f) return
        val ux = gravity[0] / gravityNorm
        val uy = gravity[1] / gravityNorm
        val uz = gravity[2] / gravityNorm
        // Projection onto unit gravity. Subtracting it below leaves only the part perpendicular to
        // gravity.
        val along = linear[0] * ux + linear[1] * uy + linear[2] * uz
        // Drop samples older than the window, and the oldest one when the ring is full.
        while (size > 0 && (size == capacity || timeNanos - times[tail] > windowNanos)) remove()
        // Write slot sits just after the newest sample. Example: capacity 2048, tail 2040, size 10
        // gives slot 2.
        val slot = (tail + size) % capacity
        times[slot] = timeNanos
        hx[slot] = linear[0] - along * ux
        hy[slot] = linear[1] - along * uy
        hz[slot] = linear[2] - along * uz
        size++
        accumulate(hx[slot].toDouble(), hy[slot].toDouble(), hz[slot].toDouble(), 1.0)
    }

    /** Current estimate, or null before enough samples and variance back a solve. */
    fun axis(): FloatArray? {
        val count = size
        if (count < DetectorConstants.AXIS_MIN_SAMPLES) return null
        val mx = sx / count
        val my = sy / count
        val mz = sz / count
        // Population covariance as E[xy] − mean·mean, divided by count rather than count − 1.
        val cxx = sxx / count - mx * mx
        val cxy = sxy / count - mx * my
        val cxz = sxz / count - mx * mz
        val cyy = syy / count - my * my
        val cyz = syz / count - my * mz
        val czz = szz / count - mz * mz
        // No usable direction without variance.
        if (cxx + cyy + czz < DetectorConstants.MIN_VARIANCE) return null
        var vx: Double
        var vy: Double
        var vz: Double
        val iterations: Int
        if (hasAxis) {
            // Warm start from the previous estimate.
            vx = current[0].toDouble()
            vy = current[1].toDouble()
            vz = current[2].toDouble()
            iterations = DetectorConstants.AXIS_POWER_ITERATIONS
        } else {
            // Cold start from a fixed seed.
            vx = 1.0
            vy = 0.7
            vz = 0.4
            iterations = DetectorConstants.AXIS_INITIAL_POWER_ITERATIONS
        }
        repeat(iterations) {
            val wx = cxx * vx + cxy * vy + cxz * vz
            val wy = cxy * vx + cyy * vy + cyz * vz
            val wz = cxz * vx + cyz * vy + czz * vz
            val norm = sqrt(wx * wx + wy * wy + wz * wz)
            // The vector has collapsed to no variance. Returns null and leaves current and hasAxis
            // untouched.
            if (norm < 1e-12) return null
            vx = wx / norm
            vy = wy / norm
            vz = wz / norm
        }
        // Power iteration fixes the direction but not the sign. Flipping keeps the result on the
        // same side as the locked vector.
        if (signLocked && vx * locked[0] + vy * locked[1] + vz * locked[2] < 0.0) {
            vx = -vx
            vy = -vy
            vz = -vz
        }
        current[0] = vx.toFloat()
        current[1] = vy.toFloat()
        current[2] = vz.toFloat()
        hasAxis = true
        // Returns the internal array, which the next solve or lockSign overwrites. Callers must
        // copy it to keep it.
        return current
    }

    /** Multiply the current estimate by [sign] and keep later estimates on that side.
     *  No-op before a solve exists. */
    fun lockSign(sign: Float) {
        // Runs a fresh solve, then stores the signed result as the reference. It also becomes the
        // warm start, so later solves begin on the locked side.
        val estimate = axis() ?: return
        for (k in 0..2) {
            val signed = estimate[k] * sign
            locked[k] = signed
            current[k] = signed
        }
        signLocked = true
    }

    /** Release the sign lock without erasing the estimate. */
    fun unlock() {
        signLocked = false
    }

    /**
     * current and locked keep their contents. They go unused because hasAxis and signLocked are
     * false, and the next solve is a cold start.
     */
    fun reset() {
        tail = 0
        size = 0
        sx = 0.0
        sy = 0.0
        sz = 0.0
        sxx = 0.0
        sxy = 0.0
        sxz = 0.0
        syy = 0.0
        syz = 0.0
        szz = 0.0
        hasAxis = false
        signLocked = false
    }

    private fun remove() {
        accumulate(hx[tail].toDouble(), hy[tail].toDouble(), hz[tail].toDouble(), -1.0)
        tail = (tail + 1) % capacity
        size--
    }

    // Adds (weight 1) or removes (weight -1) one sample from the running sums.
    private fun accumulate(x: Double, y: Double, z: Double, weight: Double) {
        val wx = weight * x
        val wy = weight * y
        val wz = weight * z
        sx += wx
        sy += wy
        sz += wz
        // Every product takes the weight, so removal subtracts exactly what add contributed from
        // the same stored floats.
        sxx += x * wx
        sxy += wx * y
        sxz += wx * z
        syy += y * wy
        syz += wy * z
        szz += wz * z
    }
}
