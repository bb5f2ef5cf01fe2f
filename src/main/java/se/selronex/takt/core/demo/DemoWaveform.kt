package se.selronex.takt.core.demo

import java.util.Random
import se.selronex.takt.core.stroke.AccelSample
import se.selronex.takt.core.stroke.StrokeVariation
import se.selronex.takt.core.stroke.SyntheticStroke
import kotlin.math.roundToInt

class DemoWaveform(
    private val rate: DemoRate,
    private val sampleHz: Int = 50,
    private val gravity: Float = SyntheticStroke.GRAVITY,
    private val variation: StrokeVariation,
    private val nowNanos: () -> Long,
) {
    private val buffer = ArrayDeque<AccelSample>()
    private var strokeIndex = 0
    private var emitted = 0L
    private var firstNanos: Long? = null
    private var carry = 0.0 // fractional-sample accumulator so the generated stroke windows don't drift
    private val rng = Random(variation.seed)
    /**
     * Integer division: 50 Hz gives 20,000,000 ns; rates that don't divide 1e9 round the step
     * down.
     */
    private val stepNanos = 1_000_000_000L / sampleHz

    /** Pause/resume the simulated stroke; while still, only gravity is reported. */
    var still: Boolean = false
        set(value) { if (value && !field) buffer.clear(); field = value }

    /** Returns the next sample, paced at [sampleHz] from the first reading of [nowNanos]. */
    fun next(): AccelSample {
        // Timestamps come from the sample count, not the clock, so they stay evenly spaced however
        // irregularly next() is called.
        val origin = firstNanos ?: nowNanos().also { firstNanos = it }
        val timestampNanos = origin + emitted * stepNanos
        val elapsedMillis = stepNanos * emitted / 1_000_000L
        // Advances while still too, so the timeline keeps running and resuming never jumps back.
        emitted++
        if (still) return AccelSample(timestampNanos, 0f, 0f, gravity)
        // The rate is sampled once per stroke, at its first sample.
        if (buffer.isEmpty()) refill(elapsedMillis)
        val s = buffer.removeFirst()
        // The generator's own timestamps are replaced by the paced ones.
        return AccelSample(timestampNanos, s.x, s.y, s.z)
    }

    private fun refill(elapsedMillis: Long) {
        val periodSeconds = 60.0 / rate.spmAt(elapsedMillis)
        // Perturb period and amplitude per stroke.
        // Fractional sample count, carrying the remainder so timing drift doesn't accumulate.
        val samples = periodSeconds * (1.0 + variation.periodJitter * rng.nextGaussian()).coerceIn(0.5, 1.5) * sampleHz + carry
        // E.g. 28 spm at 50 Hz is 107.14 samples: 107 are used and 0.14 carries into the next
        // stroke.
        val count = samples.roundToInt().coerceAtLeast(1)
        carry = samples - count
        // Floored so a large negative draw can't flatten or invert the stroke.
        val amplitude = (1.0 + variation.amplitudeJitter * rng.nextGaussian()).coerceAtLeast(0.25).toFloat()
        // Rate and duration are recomputed from the rounded count, e.g. 107 samples at 50 Hz is
        // 28.04 spm over 2.14 s.
        val w = SyntheticStroke.generate(
            spm = sampleHz * 60.0 / count,
            seconds = count.toDouble() / sampleHz,
            hz = sampleHz.toDouble(),
            amplitude = amplitude * 2.0f,
            seed = strokeIndex,
            gravity = gravity,
            // The per-stroke jitter is already applied above, so the generator gets none of its own.
            noiseSd = 0f,
            variation = variation.copy(
                periodJitter = 0.0,
                amplitudeJitter = 0.0,
                seed = variation.seed + strokeIndex,
            ),
        )
        // Also shifts the seed passed to the generator for the next stroke.
        strokeIndex++
        buffer.addAll(w)
    }
}
