package se.selronex.takt.core.piece

import kotlin.math.ceil

/**
 * State machine for a single piece: countdown, work blocks and rest windows.
 *
 * Pure transition logic with no I/O: the caller passes in the current time and cumulative
 * distance ([onStroke], [tick]) and receives the [PieceEvent]s produced by each transition.
 */
class PieceMachine(val spec: PieceSpec, val start: Start) {

    var state: PieceState = PieceState.None
        private set
    private var nextBlock = 0
    /**
     * Int.MAX_VALUE means no threshold has fired yet, so nextThreshold treats every threshold
     * below it as still pending.
     */
    private var lastCountdownSecond = Int.MAX_VALUE
    private var lastWarningSecond = Int.MAX_VALUE

    /**
     * A null or zero countdown gives the range 1..0, which is empty, so no countdown ticks ever
     * fire.
     */
    private val countdownTicks: Set<Int> =
        (1..(start.countdownSeconds ?: 0)).toSet()

    fun blockCount(): Int = when (spec) {
        is PieceSpec.Intervals -> spec.count
        is PieceSpec.Distance, is PieceSpec.Time, is PieceSpec.Open -> 1
    }

    /**
     * A Paused or Rest state is not a work block; only Running counts.
     */
    val isWorkBlock: Boolean get() = state is PieceState.Running

    /**
     * Begins block 0. `countdownSeconds == 0` starts the block immediately at [distanceM];
     * otherwise the machine is armed, with a countdown deadline when `countdownSeconds` is set,
     * or waiting for the first stroke when it is null.
     */
    fun arm(nowMillis: Long, distanceM: Double = 0.0): List<PieceEvent> {
        // Arming is allowed only from None or Done. A call during an active piece returns nothing
        // and leaves its state as it was. The resets below clear the threshold counters left by a
        // previous run.
        if (state != PieceState.None && state != PieceState.Done) return emptyList()
        nextBlock = 0
        lastCountdownSecond = Int.MAX_VALUE
        lastWarningSecond = Int.MAX_VALUE
        val countdownSeconds = start.countdownSeconds
        return if (countdownSeconds == 0) {
            startBlock(nowMillis, distanceM)
        } else {
            // Int seconds times a Long constant yields a Long. For example, a 5 s countdown armed
            // at 10_000 gets a deadline of 15_000.
            val countdownEndsAt = countdownSeconds?.let { nowMillis + it * MILLIS_PER_SECOND }
            state = PieceState.Armed(countdownEndsAt)
            emptyList()
        }
    }

    /**
     * Ends an [PieceSpec.Open] piece that is running or paused; a no-op for any other spec or
     * state.
     */
    fun finish(nowMillis: Long): List<PieceEvent> {
        if (spec !is PieceSpec.Open) return emptyList()
        return when (state) {
            is PieceState.Running, is PieceState.Paused -> {
                state = PieceState.Done
                listOf(PieceEvent.Finished(nowMillis))
            }
            else -> emptyList()
        }
    }

    /**
     * Ends the piece right away from a running block or a rest window. An [PieceSpec.Open] piece
     * finishes via [finish]; an [PieceSpec.Intervals] piece also reports its running block as
     * finished.
     */
    fun completeNow(nowMillis: Long): List<PieceEvent> {
        val current = state
        val events = mutableListOf<PieceEvent>()
        when (current) {
            is PieceState.Running -> {
                // An Open piece ends through finish, so it emits Finished without a BlockFinished.
                if (spec is PieceSpec.Open) return finish(nowMillis)
                if (spec is PieceSpec.Intervals) {
                    events += PieceEvent.BlockFinished(current.block, nowMillis)
                }
            }
            is PieceState.Rest -> Unit
            else -> return emptyList()
        }
        state = PieceState.Done
        events += PieceEvent.Finished(nowMillis)
        return events
    }

    /**
     * Pauses a running [PieceSpec.Open] piece. [auto] marks an automatic pause. A no-op for any
     * other spec or state.
     */
    fun pause(nowMillis: Long, auto: Boolean): List<PieceEvent> {
        if (spec !is PieceSpec.Open) return emptyList()
        return when (val current = state) {
            is PieceState.Running -> {
                state = PieceState.Paused(current.block, nowMillis, auto)
                listOf(PieceEvent.Paused)
            }
            is PieceState.Paused -> {
                // A manual pause during an automatic one turns it into a manual pause without
                // emitting a second [PieceEvent.Paused].
                if (current.auto && !auto) {
                    // copy keeps the paused block and the pause start time, and changes only the
                    // auto flag.
                    state = current.copy(auto = false)
                }
                emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * Resumes a paused [PieceSpec.Open] piece by starting the next block at [distanceM].
     */
    fun resume(nowMillis: Long, distanceM: Double): List<PieceEvent> {
        val current = state
        if (current !is PieceState.Paused) return emptyList()
        if (spec !is PieceSpec.Open) return emptyList()
        // Each resume opens a new block index, so a block number is never reused after a pause.
        nextBlock = current.block + 1
        return startBlock(nowMillis, distanceM)
    }

    /**
     * Handles a stroke: starts a block once armed (after any countdown) or when a rest window has
     * ended, and completes a running block that reached its target.
     *
     * [distanceM] is compared against the running block's target; [startDistanceM] is the start
     * distance of a block started by this call.
     */
    fun onStroke(nowMillis: Long, distanceM: Double, startDistanceM: Double = distanceM): List<PieceEvent> {
        return when (val current = state) {
            is PieceState.Armed -> {
                val countdownEndsAt = current.countdownEndsAt
                when {
                    countdownEndsAt == null -> startBlock(nowMillis, startDistanceM)
                    // A stroke that arrives after the deadline still starts the block at the
                    // deadline. The block's start time therefore does not depend on stroke timing.
                    nowMillis >= countdownEndsAt -> startBlock(countdownEndsAt, startDistanceM)
                    else -> emptyList()
                }
            }
            is PieceState.Running -> completeIfReached(current, nowMillis, distanceM)
            is PieceState.Rest -> if (nowMillis >= current.endsAt) {
                // As with the countdown, the next block starts at the rest deadline, not at the
                // stroke time.
                startBlock(current.endsAt, startDistanceM)
            } else {
                emptyList()
            }
            PieceState.None, PieceState.Done -> emptyList()
            is PieceState.Paused -> emptyList()
        }
    }

    /**
     * Periodic time-based update: ends countdowns, time-target blocks and rest windows, and emits
     * [PieceEvent.CountdownTick]/[PieceEvent.RestWarning] as their deadlines approach.
     */
    fun tick(nowMillis: Long, distanceM: Double, startDistanceM: Double = distanceM): List<PieceEvent> {
        return when (val current = state) {
            is PieceState.Armed -> tickArmed(current, nowMillis, startDistanceM)
            is PieceState.Running -> completeIfReached(current, nowMillis, distanceM)
            is PieceState.Rest -> tickRest(current, nowMillis, startDistanceM)
            PieceState.None, PieceState.Done -> emptyList()
            is PieceState.Paused -> emptyList()
        }
    }

    /**
     * Aborts the piece and resets to [PieceState.None]; emits [PieceEvent.Abandoned] only if the
     * piece was active.
     */
    fun abandon(): List<PieceEvent> {
        // This must be read before the reset below overwrites the state.
        val wasActive = state != PieceState.None && state != PieceState.Done
        state = PieceState.None
        return if (wasActive) listOf(PieceEvent.Abandoned) else emptyList()
    }

    /**
     * The next time at which the machine needs a [tick] even if no stroke arrives: the end of a
     * countdown, of a rest window or of a time-target block. Null when there is none.
     */
    fun nextDeadline(): Long? = when (val current = state) {
        is PieceState.Armed -> current.countdownEndsAt
        is PieceState.Rest -> current.endsAt
        is PieceState.Running -> (spec.workOrNull as? Work.Time)?.let { current.blockStartMillis + it.millis }
        PieceState.None, PieceState.Done -> null
        is PieceState.Paused -> null
    }

    /**
     * What is left right now, in meters or millis depending on the block's [Work]: the rest of a
     * running block, the rest window's remaining time, or, while armed, the full work of the
     * upcoming block. Null when there is nothing to count down.
     */
    fun remaining(nowMillis: Long, distanceM: Double): Remaining? = when (val current = state) {
        is PieceState.Running -> spec.workOrNull?.let { work ->
            when (work) {
                is Work.Distance -> Remaining(
                    ceilMeters(work.meters - (distanceM - current.blockStartDistanceM)),
                    null
                )
                is Work.Time -> Remaining(
                    null,
                    (work.millis - (nowMillis - current.blockStartMillis)).coerceAtLeast(0)
                )
            }
        }
        is PieceState.Rest -> Remaining(
            null,
            (current.endsAt - nowMillis).coerceAtLeast(0)
        )
        is PieceState.Armed -> spec.workOrNull?.let { work ->
            when (work) {
                is Work.Distance -> Remaining(work.meters, null)
                is Work.Time -> Remaining(null, work.millis)
            }
        }
        PieceState.None, PieceState.Done, is PieceState.Paused -> null
    }

    private fun tickArmed(current: PieceState.Armed, nowMillis: Long, distanceM: Double): List<PieceEvent> {
        val countdownEndsAt = current.countdownEndsAt ?: return emptyList()
        if (nowMillis >= countdownEndsAt) {
            // The block starts at the countdown's deadline, measured from the caller's distance.
            return startBlock(countdownEndsAt, distanceM)
        }
        val secondsLeft = secondsLeft(countdownEndsAt, nowMillis)
        // With thresholds {10, 3, 2, 1}, last = MAX and secondsLeft = 2, the candidates are 10, 3
        // and 2, so 2 fires and the skipped 10 and 3 are dropped. A later tick that still shows 2
        // left finds nothing in 2..<2.
        val crossed = nextThreshold(countdownTicks, secondsLeft, lastCountdownSecond) ?: return emptyList()
        lastCountdownSecond = crossed
        return listOf(PieceEvent.CountdownTick(lastCountdownSecond))
    }

    private fun tickRest(current: PieceState.Rest, nowMillis: Long, distanceM: Double): List<PieceEvent> {
        if (nowMillis >= current.endsAt) {
            return startBlock(current.endsAt, distanceM)
        }
        val secondsLeft = secondsLeft(current.endsAt, nowMillis)
        val crossed = nextThreshold(REST_WARNING_SECONDS, secondsLeft, lastWarningSecond) ?: return emptyList()
        lastWarningSecond = crossed
        return listOf(PieceEvent.RestWarning(lastWarningSecond))
    }

    private fun startBlock(nowMillis: Long, distanceM: Double): List<PieceEvent> {
        state = PieceState.Running(
            nextBlock,
            nowMillis,
            distanceM
        )
        return listOf(PieceEvent.Started)
    }

    private fun completeIfReached(current: PieceState.Running, nowMillis: Long, distanceM: Double): List<PieceEvent> {
        val work = spec.workOrNull ?: return emptyList()
        val reached = when (work) {
            is Work.Distance -> distanceM - current.blockStartDistanceM >= work.meters
            is Work.Time -> nowMillis - current.blockStartMillis >= work.millis
        }
        if (!reached) return emptyList()

        // A time-target block ends at its own deadline, which may lie before the moment it was
        // observed; a distance-target block ends at the observation time.
        val blockEndEpochMillis = if (work is Work.Time) {
            current.blockStartMillis + work.millis
        } else {
            nowMillis
        }

        // Using >= means a count of zero or less also makes block 0 the last block. Every spec
        // other than Intervals has one block, so its block 0 always ends the piece here.
        val isLastBlock = current.block >= blockCount() - 1
        val events = mutableListOf<PieceEvent>()

        // Only interval pieces report single blocks.
        if (spec is PieceSpec.Intervals) {
            events += PieceEvent.BlockFinished(current.block, blockEndEpochMillis)
        }
        if (isLastBlock) {
            state = PieceState.Done
            events += PieceEvent.Finished(blockEndEpochMillis)
            return events
        }

        nextBlock = current.block + 1
        // Rest warnings start over for each rest window. Re-arming here has no deadline, so the
        // countdown counter needs no reset.
        lastWarningSecond = Int.MAX_VALUE
        // Only Intervals can reach this line, because every other spec returned above on its
        // single block.
        val restMillis = (spec as PieceSpec.Intervals).restMillis
        if (restMillis <= 0L) {
            // No rest: the next block starts on the next stroke.
            state = PieceState.Armed(null)
        } else {
            // Rest is measured from the block's end time. For example, a block starting at 0 with
            // 60_000 ms of work and 30_000 ms of rest gets a rest deadline of 90_000, even if the
            // tick arrived at 60_500.
            state = PieceState.Rest(current.block, blockEndEpochMillis + restMillis)
            events += PieceEvent.RestStarted(current.block)
        }
        return events
    }

    /**
     * Partial meters round up, and overshoot clamps to zero. For example, 500 - 499.2 = 0.8 gives
     * 1, and 500 - 503 gives 0.
     */
    private fun ceilMeters(value: Double): Int = ceil(value).toInt().coerceAtLeast(0)

    private companion object {
        const val MILLIS_PER_SECOND = 1000L
    }
}

/**
 * Returns the smallest threshold in [secondsLeft, last). Thresholds skipped between two calls
 * never fire, and one that has already fired is never repeated.
 */
internal fun nextThreshold(thresholds: Set<Int>, secondsLeft: Int, last: Int): Int? =
    thresholds.filter { it in secondsLeft..<last }.minOrNull()

/**
 * Rounds up to whole seconds. For example, 1500 ms gives 2, 1000 ms gives 1, and 1 ms gives 1.
 * Callers reach this only before the deadline, so the result is at least 1.
 */
internal fun secondsLeft(endsAt: Long, nowMillis: Long): Int =
    ((endsAt - nowMillis + 999) / 1000).toInt()

// Seconds before a rest window ends at which a rest warning fires.
internal val REST_WARNING_SECONDS = setOf(10, 3, 2, 1)
