/*
 * Produces synthetic three-axis accelerometer samples from a scalar boat acceleration over time.
 * synthesize, which every generator uses, samples that function, sets it and gravity along two
 * rotation columns and adds seeded noise. ramp drives a four-segment stroke profile by a phase
 * whose rate changes linearly. varied lays strokes out one by one with jitter and returns their
 * catch times, and catchTimes bisects ramp's phase to find them.
 */
package se.selronex.takt.core.stroke

import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

object SyntheticStroke {

    const val GRAVITY: Float = 9.81f

    /**
     * Drive level; the catch level is minus catchFactor times this, -1.5 by default.
     */
    private val DRIVE_LEVEL = 0.6f

    private val DEFAULT_CATCH_FACTOR = 2.5f

    /** Row-major 3×3 identity: the boat axis along x, gravity along z. */
    private val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    /**
     * Segment edges as stroke fractions, one segment per entry of the levels arrays.
     */
    private val boundaries = doubleArrayOf(0.0, 0.08, 0.4, 0.9, 1.0)

    fun generate(
        spm: Double,
        seconds: Double,
        hz: Double = 50.0,
        amplitude: Float = 2.0f,
        rotation: FloatArray = IDENTITY,
        noiseSd: Float = 0.1f,
        seed: Int = 1,
        phaseOffset: Double = 0.0,
        catchFactor: Float = DEFAULT_CATCH_FACTOR,
        gravity: Float = GRAVITY,
        variation: StrokeVariation = StrokeVariation.NONE,
    ): List<AccelSample> {
        // Data-class equality, so any all-default variation also takes the constant-rate ramp
        // path.
        if (variation == StrokeVariation.NONE) {
            return ramp(spm, spm, seconds, hz, amplitude, rotation, noiseSd, seed,
                phaseOffset, catchFactor, gravity)
        }
        return varied(spm, seconds, hz, amplitude, rotation, noiseSd, seed,
            phaseOffset, catchFactor, gravity, variation).first
    }

    /**
     * Never takes generate's ramp shortcut, so catch times come back even for NONE.
     */
    fun generateWithTruth(
        spm: Double,
        seconds: Double,
        variation: StrokeVariation,
    ): Pair<List<AccelSample>, List<Double>> =
        varied(spm, seconds, 50.0, 2.0f, IDENTITY, 0.1f, 1, 0.0, DEFAULT_CATCH_FACTOR,
            GRAVITY, variation)

    private fun varied(
        spm: Double,
        seconds: Double,
        hz: Double,
        amplitude: Float,
        rotation: FloatArray,
        noiseSd: Float,
        seed: Int,
        phaseOffset: Double,
        catchFactor: Float,
        gravity: Float,
        variation: StrokeVariation,
    ): Pair<List<AccelSample>, List<Double>> {
        val levels = floatArrayOf(-catchFactor * DRIVE_LEVEL, DRIVE_LEVEL, 0.25f, -0.4f)
        // Seeded from the variation, so the stroke layout ignores the noise seed.
        val rng = Random(variation.seed)

        val strokeStart = ArrayList<Double>()
        val strokePeriod = ArrayList<Double>()
        val strokeScale = ArrayList<Float>()
        val nominal = 60.0 / spm
        // t = 0 falls the fractional part of phaseOffset into the first stroke: 0.3 at 24 spm
        // starts it at -0.75 s.
        var start = -(phaseOffset - floor(phaseOffset)) * nominal
        while (start < seconds) {
            // Both gaussians are drawn every stroke, so the draw sequence ignores the jitter
            // values.
            val period = (1.0 + variation.periodJitter * rng.nextGaussian())
                .coerceIn(0.5, 1.5) * nominal
            val scale = (1.0 + variation.amplitudeJitter * rng.nextGaussian())
                .coerceAtLeast(0.25).toFloat()
            strokeStart.add(start)
            strokePeriod.add(period)
            strokeScale.add(scale)
            start += period
        }

        // The profile mean is about 0.157 with default levels.
        val mean = if (variation.removeMean) profileMean(levels) else 0f

        // Catch times that fall inside the generated interval
        val truth = strokeStart.indices
            .map { strokeStart[it] + strokePeriod[it] * CATCH_PHASE }
            .filter { it in 0.0..seconds }
        // Only moves forward, as synthesize calls the lambda with rising t.
        var strokeIndex = 0
        val samples = synthesize(seconds, hz, rotation, noiseSd, seed, gravity) { t ->
            while (strokeIndex + 1 < strokeStart.size && t >= strokeStart[strokeIndex + 1]) {
                strokeIndex++
            }
            // Drift is added after scaling: 0.5 per minute adds 0.25 at t = 30 s.
            val fraction = ((t - strokeStart[strokeIndex]) / strokePeriod[strokeIndex])
                .coerceIn(0.0, 0.999999)
            (profile(fraction, levels) - mean) * amplitude * strokeScale[strokeIndex] +
                variation.baselineDriftMps2PerMin * (t / 60.0).toFloat()
        }
        return samples to truth
    }

    /**
     * Midpoint sum; the symmetric blends leave it near the segment-length-weighted mean.
     */
    private fun profileMean(levels: FloatArray): Float {
        var sum = 0.0
        val steps = 20_000
        for (i in 0 until steps) {
            sum += profile((i + 0.5) / steps, levels)
        }
        return (sum / steps).toFloat()
    }

    /**
     * Rate moves linearly from fromSpm to toSpm, with no jitter, drift or mean removal.
     */
    fun ramp(
        fromSpm: Double,
        toSpm: Double,
        seconds: Double,
        hz: Double = 50.0,
        amplitude: Float = 2.0f,
        rotation: FloatArray = IDENTITY,
        noiseSd: Float = 0.1f,
        seed: Int = 1,
        phaseOffset: Double = 0.0,
        catchFactor: Float = DEFAULT_CATCH_FACTOR,
        gravity: Float = GRAVITY,
    ): List<AccelSample> {
        val levels = floatArrayOf(-catchFactor * DRIVE_LEVEL, DRIVE_LEVEL, 0.25f, -0.4f)
        return synthesize(seconds, hz, rotation, noiseSd, seed, gravity) { t ->
            val phase = phaseAt(t, fromSpm, toSpm, seconds, phaseOffset)
            profile(phase - floor(phase), levels) * amplitude
        }
    }

    /**
     * A single half-sine bump peaking halfway, zero at both ends.
     */
    fun transient(
        seconds: Double,
        amplitude: Float,
        hz: Double = 50.0,
        rotation: FloatArray = IDENTITY,
        noiseSd: Float = 0.1f,
        seed: Int = 1,
    ): List<AccelSample> =
        synthesize(seconds, hz, rotation, noiseSd, seed) { t ->
            amplitude * sin(PI * t / seconds).toFloat()
        }

    /**
     * Each part is shifted to start one of its own sample intervals after the previous output: two
     * 100-sample 50 Hz parts give the second a start of 2.0 s.
     */
    fun concat(vararg parts: List<AccelSample>): List<AccelSample> {
        val out = ArrayList<AccelSample>()
        var offset = 0L
        for (part in parts) {
            val step = if (part.size > 1) part[1].timeNanos - part[0].timeNanos else 0L
            for (s in part) {
                out.add(AccelSample(s.timeNanos + offset, s.x, s.y, s.z))
            }
            offset = out.last().timeNanos + step
        }
        return out
    }

    /**
     * startSeconds shifts the results for use after concat.
     */
    fun catchTimes(
        fromSpm: Double,
        toSpm: Double,
        seconds: Double,
        phaseOffset: Double = 0.0,
        startSeconds: Double = 0.0,
    ): List<Double> {
        val times = ArrayList<Double>()
        // First catch phase above phaseOffset: 0 gives 0.04, while 0.5 and 0.04 both give 1.04, so
        // a catch exactly at t = 0 is left out.
        var phase = floor(phaseOffset - CATCH_PHASE) + 1 + CATCH_PHASE
        val end = phaseAt(seconds, fromSpm, toSpm, seconds, phaseOffset)
        while (phase < end) {
            // Bisect for the time at which the phase reaches the catch
            var lo = 0.0
            var hi = seconds
            // Bisection needs phase to rise with t, which holds while both rates are positive.
            repeat(60) {
                val mid = (lo + hi) / 2
                if (phaseAt(mid, fromSpm, toSpm, seconds, phaseOffset) < phase) {
                    lo = mid
                } else {
                    hi = mid
                }
            }
            times.add(startSeconds + hi)
            phase += 1
        }
        return times
    }

    fun still(
        seconds: Double,
        swellAmplitude: Float = 0.3f,
        swellHz: Double = 0.4,
        hz: Double = 50.0,
        rotation: FloatArray = IDENTITY,
        noiseSd: Float = 0.1f,
        seed: Int = 1,
    ): List<AccelSample> =
        synthesize(seconds, hz, rotation, noiseSd, seed) { t ->
            swellAmplitude * sin(2.0 * PI * swellHz * t).toFloat()
        }

    /**
     * Feeds each detected stroke's time to the StrokeProfiles the detector was built with.
     */
    fun sampleProfiles(spm: Double = 24.0, seconds: Double = 40.0): StrokeProfiles {
        val profiles = StrokeProfiles()
        val detector = StrokeDetector(profiles = profiles)
        generate(spm, seconds).forEach { s ->
            detector.add(s)?.let { profiles.onStroke(it.timeNanos) }
        }
        return profiles
    }

    /**
     * Mean rate times duration, floored: 20 to 30 spm over 60 s gives 25.
     */
    fun strokeCount(fromSpm: Double, toSpm: Double, seconds: Double): Int =
        (((fromSpm + toSpm) / 2) * seconds / 60.0).let { floor(it).toInt() }

    /**
     * Makes floor(seconds × hz) samples; an identity rotation puts the stroke on x and gravity on
     * z.
     */
    private fun synthesize(
        seconds: Double,
        hz: Double,
        rotation: FloatArray,
        noiseSd: Float,
        seed: Int,
        gravity: Float = GRAVITY,
        boatAcceleration: (Double) -> Float,
    ): List<AccelSample> {
        // Noise is drawn for x, y, z in turn per sample, so a seed repeats exactly.
        val rng = Random(seed.toLong())
        return (0 until (seconds * hz).toInt()).map { i ->
            val t = i / hz
            val up = boatAcceleration(t)
            AccelSample(
                timeNanos = (t * 1_000_000_000).toLong(),
                x = rotation[0] * up + rotation[2] * gravity + noise(rng, noiseSd),
                y = rotation[3] * up + rotation[5] * gravity + noise(rng, noiseSd),
                z = rotation[6] * up + rotation[8] * gravity + noise(rng, noiseSd),
            )
        }
    }

    private fun noise(rng: Random, sd: Float): Float = (rng.nextGaussian() * sd).toFloat()

    // Piecewise-constant level per stroke segment, cosine-blended near segment boundaries
    private fun profile(fraction: Double, levels: FloatArray): Float {
        var i = 0
        // Picks the last segment starting at or below fraction.
        while (i < levels.size - 1 && fraction >= boundaries[i + 1]) i++
        val here = levels[i]
        val blur = 0.01

        val before = boundaries[i]
        // Within 0.01 after a segment start, finishes blending from the previous level, wrapping
        // at the first segment: 0.085 gives about 0.29, between -1.5 and 0.6.
        if (fraction - before < blur) {
            val previous = levels[(i + levels.size - 1) % levels.size]
            return blend(previous, here, (fraction - before + blur) / (2 * blur))
        }
        val next = boundaries[i + 1]
        // The last segment blends into the catch level so strokes join smoothly.
        if (next - fraction < blur) {
            val following = levels[(i + 1) % levels.size]
            return blend(here, following, (fraction - next + blur) / (2 * blur))
        }
        return here
    }

    private fun blend(from: Float, to: Float, u: Double): Float {
        // u = 0 gives from, 0.5 the midpoint, and 1 gives to.
        val smooth = (0.5 - 0.5 * cos(PI * u)).toFloat()
        return from + (to - from) * smooth
    }

    // Stroke phase for a rate changing linearly from fromSpm to toSpm over the given seconds
    private fun phaseAt(
        t: Double,
        fromSpm: Double,
        toSpm: Double,
        seconds: Double,
        phaseOffset: Double,
    ): Double =
        phaseOffset + (fromSpm * t + (toSpm - fromSpm) * t * t / (2 * seconds)) / 60.0

    /**
     * Middle of the catch segment [0, 0.08).
     */
    private val CATCH_PHASE = 0.04
}
