package se.selronex.takt.core.erg

/**
 * Keeps the last [keep] force curves and exposes the last curve and the running "typical"
 * shape (the per-sample mean of the kept curves).
 *
 * Resampling: every captured curve is linearly resampled to [points] samples (64 by default)
 * so shapes compare stroke-to-stroke regardless of how many samples a curve had.
 *
 * Thread-safe: all access is synchronized; [last] returns a copy of the stored buffer.
 */
class ForceProfiles(
    /** Samples per profile after resampling. */
    val points: Int = 64,
    /** How many recent curves to keep; oldest fall off first. */
    val keep: Int = 10,
) {
    init {
        // At least two points keeps the resample divisor points - 1 non-zero.
        require(points >= 2)
    }

    private val profiles = ArrayList<FloatArray>()
    private var changes = 0

    /** Count of changes: each recorded curve and each [clear]. */
    val revision: Int
        get() = synchronized(this) { changes }

    /** Record a curve, resampled to the profile length. Curves without samples are ignored. */
    @Synchronized
    fun onCurve(c: ErgForceCurve) {
        // An empty curve leaves revision unchanged.
        if (c.samples.isEmpty()) return
        profiles += resample(c.samples)
        changes++
        while (profiles.size > keep) profiles.removeAt(0)
    }

    /** The most recent curve's profile ([points] floats), or null if none captured. */
    @Synchronized
    fun last(): FloatArray? = profiles.lastOrNull()?.copyOf()

    /** Peak force of the most recent curve, or null if none captured. */
    @Synchronized
    fun lastMax(): Float? = profiles.lastOrNull()?.max()

    /** Per-sample mean across the kept curves — the "typical" shape.
     *  Null until [MIN_PROFILES] curves are kept. */
    @Synchronized
    fun typical(): FloatArray? {
        if (profiles.size < MIN_PROFILES) return null
        val out = FloatArray(points)
        // Every stored profile comes from resample, so each has exactly points entries.
        for (p in profiles) for (i in 0 until points) out[i] += p[i]
        for (i in 0 until points) out[i] /= profiles.size.toFloat()
        return out
    }

    /** Drop the history. */
    @Synchronized
    fun clear() {
        profiles.clear()
        changes++
    }

    // Linear interpolation onto [points] evenly spaced positions across the samples.
    private fun resample(samples: IntArray): FloatArray {
        // A single sample has no neighbour to interpolate toward, so the profile is flat at that
        // value.
        if (samples.size == 1) return FloatArray(points) { samples[0].toFloat() }
        val out = FloatArray(points)
        for (i in 0 until points) {
            val pos = i.toDouble() * (samples.size - 1) / (points - 1)
            // Capping lo at size - 2 keeps lo + 1 in range, so the final position lands on the
            // last sample with frac 1. With 5 samples and 64 points, i = 63 gives pos 4.0, lo 3,
            // frac 1.0.
            val lo = pos.toInt().coerceAtMost(samples.size - 2)
            val frac = (pos - lo).toFloat()
            out[i] = samples[lo] + (samples[lo + 1] - samples[lo]) * frac
        }
        return out
    }

    private companion object {
        const val MIN_PROFILES = 3
    }
}
