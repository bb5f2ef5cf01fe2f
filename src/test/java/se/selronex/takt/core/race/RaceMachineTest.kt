/*
 * Drives RaceMachine through a two-lane distance race and a two-lane time race, checking
 * LaneFinished and RaceFinished events and the snapshot's standings. The test shows that each
 * lane's distance is counted from its last sample before go, and a lane that moved after arm is
 * flagged as a false start. Finish times are interpolated between samples, relative to go, and the
 * standings stop changing once the race is done.
 */
package se.selronex.takt.core.race

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RaceMachineTest {

    @Test
    fun standingsFinishTimesAndFalseStart() {
        val m = RaceMachine(listOf("a", "b"), RaceGoal.Distance(1_000))
        m.onSample("a", 0L, 100.0, 0.0, null)
        m.onSample("b", 0L, 50.0, 0.0, null)
        m.arm(0L)
        m.onSample("b", 500L, 55.0, 0.0, null) // b moves 5 m before go
        // The race clock counts from 1_000 ms.
        m.go(1_000L)

        m.onSample("a", 181_000L, 1_090.0, 5.0, 30)
        m.onSample("b", 181_000L, 955.0, 4.0, 28)
        // a crosses 1000 m halfway between its samples.
        assertEquals(listOf(RaceEvent.LaneFinished("a", 182_000L)), m.onSample("a", 185_000L, 1_110.0, 5.0, 30))

        val snap = m.snapshot(186_000L)
        // Elapsed time is the snapshot time minus go: 186_000 − 1_000.
        assertEquals(185_000L, snap.elapsedMillis)
        val (a, b) = snap.lanes
        assertEquals(listOf("a", "b"), listOf(a.lane, b.lane))
        assertEquals(listOf(1, 2), listOf(a.position, b.position))
        // a's distance is held at the 1_000 m goal even though its last sample shows 1_010 m
        // covered.
        assertEquals(1_000.0, a.distanceM, 1e-9)
        assertEquals(182_000L, a.finishMillis)
        // b counts from its pre-go 55 m, so 955 m is 900 m covered, 100 m behind a.
        assertEquals(100.0, b.gapM, 1e-9)
        // At 4.0 m/s, 500 m takes 125 s.
        assertEquals(125.0, b.paceSec!!, 1e-9)
        assertFalse(a.falseStart)
        assertTrue(b.falseStart)

        // b covers 1_000 m exactly at 201_000, which is 200_000 after go, and the last lane
        // finishing ends the race.
        val end = m.onSample("b", 201_000L, 1_055.0, 4.0, 28)
        assertEquals(listOf(RaceEvent.LaneFinished("b", 200_000L), RaceEvent.RaceFinished), end)
        assertEquals(RacePhase.DONE, m.phase)
        // Work after the finish does not move the frozen standings.
        m.onSample("a", 210_000L, 1_300.0, 5.0, 30)
        assertEquals(1_000.0, m.snapshot(210_000L).lanes.first().distanceM, 1e-9)
    }

    @Test
    fun timeGoalEndsEveryLaneAtTheGoal() {
        val m = RaceMachine(listOf("a", "b"), RaceGoal.Time(60_000L))
        m.onSample("a", 0L, 0.0, 0.0, null)
        m.onSample("b", 0L, 0.0, 0.0, null)
        m.go(0L)
        m.onSample("a", 50_000L, 200.0, 4.0, 24)
        // b is at 230 m when it reaches 59 s, its last sample before the 60 s goal.
        m.onSample("b", 59_000L, 230.0, 4.0, 24)
        val events = m.onSample("a", 70_000L, 300.0, 4.0, 24)
        assertTrue(RaceEvent.RaceFinished in events)
        val (first, second) = m.snapshot(80_000L).lanes
        assertEquals("a", first.lane) // interpolated back to 60 s: 250 m
        assertEquals(250.0, first.distanceM, 1e-9)
        // a's 250 m at 60 s minus b's 230 m gives a gap of 20 m.
        assertEquals(20.0, second.gapM, 1e-9)
    }
}
