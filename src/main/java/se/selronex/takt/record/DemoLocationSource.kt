package se.selronex.takt.record

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import se.selronex.takt.core.demo.DemoCourse
import se.selronex.takt.core.demo.DemoRate
import se.selronex.takt.core.demo.DemoSpeed
import se.selronex.takt.core.geo.Fix

/**
 * Fake location source for demo mode: emits one synthesized fix per second along a demo course,
 * with speed derived from a simulated stroke rate.
 */
class DemoLocationSource(
    private val baseSpm: suspend () -> Int,
    private val still: Flow<Boolean>,
    private val clock: Clock = AndroidClock,
) : LocationSource {

    override fun fixes(): Flow<Fix> = channelFlow {
        // Base rate and course start are read once per collection.
        val rate = DemoRate(baseSpm())
        val course = DemoCourse(startTimeMillis = clock.nowMillis())
        // AtomicBoolean, not a plain variable: the collector below runs in a concurrent child coroutine.
        val stopped = AtomicBoolean(still.first())
        // This child coroutine is cancelled with the flow's scope.
        launch { still.collect { stopped.set(it) } }
        var tick = 0L
        var due = clock.nowNanos()
        while (isActive) {
            // Course time comes from the tick count rather than the clock, so each fix advances
            // exactly one period even after a skip-ahead; tick 3 gives 3000 ms.
            val elapsedMs = tick * FIX_PERIOD_MILLIS
            // While stopped, keep emitting fixes but with zero speed.
            send(course.fixAt(elapsedMs, if (stopped.get()) 0.0 else DemoSpeed.mps(rate.spmAt(elapsedMs))))
            tick++
            // Absolute schedule instead of delay(period): a slow consumer can't drag the fix rate
            // down with it. A badly stalled producer skips ahead to now rather than bursting a backlog.
            due += NANOS_PER_MILLI * FIX_PERIOD_MILLIS
            val sleepMillis = (due - clock.nowNanos()) / NANOS_PER_MILLI
            when {
                sleepMillis > 0 -> delay(sleepMillis)
                // Up to two seconds behind, fixes go out back to back with no delay; beyond that
                // the schedule restarts from now.
                sleepMillis < -MAX_CATCH_UP_MILLIS -> due = clock.nowNanos()
            }
        }
    }.flowOn(Dispatchers.Default)

    private companion object {
        const val FIX_PERIOD_MILLIS = 1_000L
        const val NANOS_PER_MILLI = 1_000_000L
        const val MAX_CATCH_UP_MILLIS = 2_000L
    }
}
