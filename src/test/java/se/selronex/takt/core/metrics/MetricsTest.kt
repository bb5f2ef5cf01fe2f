/*
 * Tests SplitTracker and LiveMetrics. For SplitTracker, a split closes at the moving time found by
 * linear interpolation where the distance crosses each boundary. For LiveMetrics, once erg samples
 * arrive they drive the snapshot over GPS fixes, and power and split drop to null when the last
 * erg sample grows old.
 */
package se.selronex.takt.core.metrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.geo.Fix

class MetricsTest {

    @Test
    fun splitsCloseAtTheInterpolatedCrossing() {
        val t = SplitTracker()
        assertTrue(t.update(0.0, 0L, 0).isEmpty())
        assertTrue(t.update(480.0, 100_000L, 40).isEmpty())
        val first = t.update(520.0, 108_000L, 44).single()
        assertEquals(0, first.index)
        // The tracker crosses 500 m between 480 m at 100 s and 520 m at 108 s, exactly halfway, so
        // the split ends at 104_000 ms.
        assertEquals(104_000L, first.durationMillis)
        assertEquals(44, first.strokes)
        // That is 44 strokes over 104/60 minutes, about 25.4 spm.
        assertEquals(44 / (104_000 / 60_000.0), first.avgRateSpm!!, 1e-9)

        // One jump across two boundaries closes two splits; the strokes go to the first.
        val (second, third) = t.update(1_600.0, 200_000L, 90)
        // The jump from 520 m to 1_600 m passes both 1_000 m and 1_500 m, which are 500 m apart.
        assertEquals(listOf(1_000, 1_500), listOf(second.cumulativeMeters, third.cumulativeMeters))
        assertEquals(first.endMovingMillis, second.startMovingMillis)
        assertEquals(second.endMovingMillis, third.startMovingMillis)
        // Strokes 44 to 90 (46 of them) all go to the first split closed by the jump.
        assertEquals(listOf(46, 0), listOf(second.strokes, third.strokes))
        // 1_500 m lies (1500 − 520) / 1080 of the way through the 92 s step: 108_000 + 83_481 =
        // 191_481 ms.
        assertEquals(191_481L, third.endMovingMillis)
    }

    @Test
    fun ergSampleDrivesTheSnapshotUntilStale() {
        val m = LiveMetrics(startMillis = 0L)
        m.onErgSample(1_000L, 100.0, 4.0, 24, 200, 120, ErgKind.BIKE)
        m.onFix(Fix(1_000L, 59.3, 18.0, null, null, 5f)) // ignored once the erg reports
        // tick takes both a wall-clock time in milliseconds and a monotonic time in nanoseconds.
        val s = m.tick(2_000L, 2_000_000_000L)
        assertEquals(listOf(24, 200, 120), listOf(s.rateSpm, s.powerW, s.dragFactor))
        // At 4.0 m/s a 1000 m pace is 1000 / 4 = 250 s.
        assertEquals(250.0, s.splitSec!!, 1e-9) // a bike quotes pace per 1000 m
        assertEquals(100.0, s.distanceM, 1e-9)
        assertEquals(2_000L, s.wallMillis)
        // At 6.5 s the erg sample from 1 s is old enough that the power and split fields are no
        // longer reported.
        val late = m.snapshot(6_500L, 6_500_000_000L)
        assertNull(late.powerW)
        assertNull(late.splitSec)
    }
}
