/*
 * Drives PieceMachine through its countdown, running, rest, pause, abandon and finish paths. Each
 * call (arm, tick, onStroke, pause, resume, finish, completeNow, abandon) returns the PieceEvents
 * it caused, and state and remaining expose where the machine stands. The machine keeps times on
 * its own schedule: blocks start at the countdown deadline or at the end of rest, not at the tick
 * or stroke that noticed it.
 */
package se.selronex.takt.core.piece

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PieceMachineTest {

    @Test
    fun distancePieceCountsDownStartsAtTheDeadlineAndFinishes() {
        // Armed at 10_000 with Start(5), the start deadline is 15_000.
        val m = PieceMachine(PieceSpec.Distance(500), Start(5))
        assertTrue(m.arm(10_000L).isEmpty())
        // At 12_000 there are 3 s left, which gives tick 3.
        assertEquals(listOf(PieceEvent.CountdownTick(3)), m.tick(12_000L, 0.0))
        // At 12_500 there are 2.5 s left; that rounds up to 3, already announced, so nothing is
        // emitted.
        assertTrue(m.tick(12_500L, 0.0).isEmpty())
        // At 13_100 there are 1.9 s left, which rounds up to 2.
        assertEquals(listOf(PieceEvent.CountdownTick(2)), m.tick(13_100L, 0.0))
        // A stroke after the deadline starts the block at the deadline.
        assertEquals(listOf(PieceEvent.Started), m.onStroke(15_400L, 20.0))
        // Running holds the block index, the block start (the 15_000 deadline) and the distance at
        // start (20 m).
        assertEquals(PieceState.Running(0, 15_000L, 20.0), m.state)
        // 269.5 − 20 = 249.5 m covered, so 250.5 m of 500 remain, reported rounded up as 251.
        assertEquals(Remaining(251, null), m.remaining(16_000L, 269.5))
        assertTrue(m.onStroke(90_000L, 519.9).isEmpty())
        // 520 − 20 = 500 m reaches the goal, while 519.9 m fell just short.
        assertEquals(listOf(PieceEvent.Finished(95_000L)), m.onStroke(95_000L, 520.0))
        assertEquals(PieceState.Done, m.state)
    }

    @Test
    fun intervalsRestBetweenTimedBlocks() {
        val m = PieceMachine(PieceSpec.Intervals(2, Work.Time(60_000L), 30_000L), Start.NOW)
        assertEquals(listOf(PieceEvent.Started), m.arm(0L))
        // The next deadline is the end of the 60 s work block.
        assertEquals(60_000L, m.nextDeadline())
        // The block ends at its own deadline, and rest runs from there.
        assertEquals(
            listOf(PieceEvent.BlockFinished(0, 60_000L), PieceEvent.RestStarted(0)),
            m.tick(60_500L, 250.0),
        )
        // Rest runs from 60_000 to 90_000, so at 80_000 there are 10 s left and the warning fires.
        assertEquals(listOf(PieceEvent.RestWarning(10)), m.tick(80_000L, 250.0))
        // The second block starts at the end of rest (90_000), not at the 90_200 tick, taking 251
        // m as its starting distance.
        assertEquals(listOf(PieceEvent.Started), m.tick(90_200L, 251.0))
        assertEquals(PieceState.Running(1, 90_000L, 251.0), m.state)
        // Block 1 ends at 90_000 + 60_000, and since it is the last of two blocks the piece
        // finishes too.
        assertEquals(
            listOf(PieceEvent.BlockFinished(1, 150_000L), PieceEvent.Finished(150_000L)),
            m.tick(150_000L, 500.0),
        )
    }

    @Test
    fun abandonAndOpenFinish() {
        val m = PieceMachine(PieceSpec.Distance(1_000), Start.FIRST_STROKE)
        m.arm(0L)
        assertTrue(m.finish(1L).isEmpty()) // only an open piece finishes by hand
        assertEquals(listOf(PieceEvent.Abandoned), m.abandon())
        assertEquals(PieceState.None, m.state)
        // Once the state is None, abandoning again yields nothing.
        assertTrue(m.abandon().isEmpty())

        val open = PieceMachine(PieceSpec.Open(), Start.NOW)
        open.arm(0L)
        assertEquals(listOf(PieceEvent.Paused), open.pause(5_000L, auto = true))
        assertEquals(listOf(PieceEvent.Started), open.resume(8_000L, 40.0))
        // Resuming after a pause opens a new block, so the index moves from 0 to 1.
        assertEquals(1, (open.state as PieceState.Running).block)
        assertEquals(listOf(PieceEvent.Finished(9_000L)), open.completeNow(9_000L))
    }
}
