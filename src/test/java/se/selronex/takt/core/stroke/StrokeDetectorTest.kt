/*
 * Feeds the synthetic 24 spm demo waveform sample by sample through StrokeDetector and counts each
 * detected stroke in a StrokeRate. This checks the detected rate and that a still waveform
 * produces almost no strokes. It also checks that SyntheticStroke builds a typical example
 * profile.
 */
package se.selronex.takt.core.stroke

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.selronex.takt.core.demo.DemoRate
import se.selronex.takt.core.demo.DemoWaveform
import se.selronex.takt.core.metrics.StrokeRate

class StrokeDetectorTest {

    @Test
    fun demoWaveformYieldsItsRateAndStopsWhenStill() {
        // Drift is zero so the rate stays at 24, and the clock is fixed at 0 so the samples' own
        // timestamps are all that matters.
        val wave = DemoWaveform(DemoRate(24, driftSpm = 0.0), variation = StrokeVariation(), nowNanos = { 0L })
        val detector = StrokeDetector()
        val rate = StrokeRate(window = 4)
        var last = 0L
        repeat(60 * 50) { i ->
            val s = wave.next()
            last = s.timeNanos
            // A non-null result from add is a detected stroke, and its time goes into the rate
            // counter.
            detector.add(s)?.let { rate.onStroke(it.timeNanos) }
        }
        // Locking the axis polarity takes a few strokes; after that every stroke counts.
        assertTrue("strokes ${rate.count}", rate.count in 20..24)
        // The rate is read at the time of the last sample.
        assertEquals(24, rate.spm(last))

        wave.still = true
        val before = rate.count
        repeat(10 * 50) { detector.add(wave.next())?.let { rate.onStroke(it.timeNanos) } }
        // With the waveform held still, at most one more stroke may be detected.
        assertTrue(rate.count - before <= 1)
    }

    @Test
    fun exampleProfilesComeFromTheDetector() {
        // The profiles come from running the synthetic strokes through the detector, and a typical
        // one must exist.
        assertNotNull(SyntheticStroke.sampleProfiles().typical())
    }
}
