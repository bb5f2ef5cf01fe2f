package se.selronex.takt.core.audio

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders a [Tone] to mono 16-bit PCM (44.1 kHz by default). Linear fade in/out
 * avoids the click from starting/stopping a sine at a non-zero amplitude.
 */
object SineTone {
    private const val PEAK = 0.8 // headroom below full-scale

    fun pcm(
        tone: Tone,
        sampleRate: Int = Tones.SAMPLE_RATE,
        rampMillis: Int = Tones.RAMP_MILLIS,
    ): ShortArray {
        // Multiplying before dividing keeps integer precision: 400 ms at 44100 Hz gives 17640
        // samples.
        val count = tone.durationMillis * sampleRate / 1000
        val ramp = rampMillis * sampleRate / 1000
        val out = ShortArray(count)
        for (i in 0 until count) {
            val envelope =
                if (ramp <= 0) 1.0 else min(1.0, min(i, count - 1 - i).toDouble() / ramp)
            val sample =
                sin(2.0 * PI * tone.frequencyHz * i / sampleRate) * envelope * PEAK
            // PEAK keeps the product within Short range, so the conversion cannot wrap.
            out[i] = (sample * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }
}
