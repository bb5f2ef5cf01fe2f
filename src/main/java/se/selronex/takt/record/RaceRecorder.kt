package se.selronex.takt.record

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.core.erg.ErgCounters
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.Pm5Programs
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.race.LaneSnapshot
import se.selronex.takt.core.race.RaceEvent
import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.core.race.RaceMachine
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.core.race.RaceSnapshot
import se.selronex.takt.data.RaceDao
import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.data.entities.RaceLaneEntity
import se.selronex.takt.data.entities.RacePointEntity
import se.selronex.takt.diag.Diag
import se.selronex.takt.settings.SavedDevice

/**
 * Runs a race across several ergometer lanes: it drives a [RaceMachine] from each lane's
 * samples, programs the PMs for the goal, publishes the live state and saves the race once
 * it has finished.
 *
 * Sample handling, the ticker, the countdown and stop all serialise behind [mutex].
 */
class RaceRecorder(
    sources: List<Pair<SavedDevice, ErgSource>>,
    private val goal: RaceGoal,
    private val countdownSeconds: Int,
    private val dao: RaceDao,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val events: MutableSharedFlow<PieceEvent>,
    private val programErg: () -> Boolean,
) {
    private val lanes = sources.map { (device, source) -> Lane(device, source) }
    private val byAddress = lanes.associateBy { it.device.address }
    internal val machine = RaceMachine(lanes.map { it.device.address }, goal)
    internal val mutex = Mutex()

    private val mutableState: MutableStateFlow<RaceState>
    val state: StateFlow<RaceState>

    internal var countdownEndsAt: Long? = null
        private set
    private var countdownJob: Job? = null
    private var goMillis: Long? = null
    private var started = false
    private var finishPending = false
    private var saved = false
    private var raceId: Long? = null
    private var released = false
    private var releaseJob: Job? = null

    init {
        val initial = machine.snapshot(clock.nowMillis())
        // The events raised while building the initial snapshot are discarded, so the first settle
        // never handles them.
        machine.takeEvents()
        mutableState = MutableStateFlow(buildState(initial))
        state = mutableState.asStateFlow()
    }

    fun start() {
        // Repeated calls do nothing, so the collectors and the ticker are launched only once.
        if (started) return
        started = true
        // Drop the events raised since creation and arm at the actual start.
        machine.takeEvents()
        machine.arm(clock.nowMillis())
        for (lane in lanes) {
            scope.launch { collectSamples(lane) }
            scope.launch { collectLinks(lane) }
        }
        scope.launch { ticker() }
    }

    /**
     * Starts the shared countdown of an armed race and reprograms the lanes whose PM has
     * already left wait-to-begin; the race goes when the countdown ends.
     */
    fun go() {
        scope.launch {
            mutex.withLock {
                // Only a started, armed race without a running countdown can start one.
                if (!started || machine.phase != RacePhase.ARMED || countdownEndsAt != null) {
                    return@launch
                }
                val now = clock.nowMillis()
                val endsAt = now + countdownSeconds * MILLIS_PER_SECOND
                machine.arm(now) // re-arm at the countdown start
                countdownEndsAt = endsAt
                countdownJob = scope.launch { runCountdown(endsAt) }
                for (lane in lanes) reprogramIfStarted(lane)
                // Settled right away so the COUNTDOWN phase and its end time are published at
                // once.
                settle(clock.nowMillis())
            }
        }
    }

    /**
     * Stops the race early. A race that isn't done yet is stopped and settled (which saves it
     * once that finishes it), then every PM is released. A race that never started only
     * returns its id. Returns the saved race id, if any.
     */
    suspend fun stop(): Long? {
        // This is cancelled before taking the mutex, so a countdown waiting for the lock is
        // dropped. A countdown that already holds the lock is caught by the ARMED check inside it.
        countdownJob?.cancel()
        mutex.withLock {
            if (!started) return raceId
            val now = clock.nowMillis()
            if (machine.phase != RacePhase.DONE) {
                handle(machine.stop(now))
                settle(now)
            }
        }
        // Called outside withLock because releaseNow takes the mutex itself, and Mutex is not
        // reentrant.
        releaseNow()
        return raceId
    }

    internal suspend fun runCountdown(endsAt: Long) {
        // One tick per number, each waiting out its own remaining time so the ticks can't drift.
        for (n in countdownSeconds downTo 1) {
            // Each tick waits for its own deadline instead of a fixed second. With 3 seconds and
            // endsAt = now + 3000, tick 3 fires at once, tick 2 at endsAt - 2000 and tick 1 at
            // endsAt - 1000, and GO follows at endsAt. A late wakeup shortens the next wait rather
            // than pushing it back.
            delay((endsAt - n * MILLIS_PER_SECOND - clock.nowMillis()).coerceAtLeast(0))
            events.tryEmit(PieceEvent.CountdownTick(n))
        }
        delay((endsAt - clock.nowMillis()).coerceAtLeast(0))
        mutex.withLock {
            if (machine.phase != RacePhase.ARMED) return // stopped during the countdown
            val now = clock.nowMillis()
            // A programmed lane starts with the work distance its PM reports; the others start at 0.
            for (lane in lanes) lane.creditAtGo = if (lane.programmed) lane.workDistanceM else 0.0
            // Only programmed lanes are credited at GO.
            machine.go(now, lanes.filter { it.programmed }.associate { it.device.address to it.creditAtGo })
            goMillis = now
            countdownEndsAt = null
            // Stroke counts are taken from GO.
            for (lane in lanes) lane.strokesAtGo = lane.lastStrokes
            events.tryEmit(PieceEvent.Started)
            recordPoints(settle(now))
        }
    }

    /** Settles the race once a second and records a chart point per lane while RUNNING. */
    private suspend fun ticker() {
        while (scope.isActive) {
            delay(nextTickDelay())
            mutex.withLock {
                // This return leaves ticker itself, not just the lock block, so the loop ends for
                // good.
                if (saved) return // the race was saved; the ticker stops with it
                val snapshot = settle(clock.nowMillis())
                if (machine.phase == RacePhase.RUNNING) recordPoints(snapshot)
            }
        }
    }

    /**
     * The time until the next whole second after GO, so chart points land on whole race
     * seconds. Before GO or after the race: one second.
     */
    private fun nextTickDelay(): Long {
        val go = goMillis
        val now = clock.nowMillis()
        if (go == null || machine.phase != RacePhase.RUNNING) return MILLIS_PER_SECOND
        val elapsed = (now - go).coerceAtLeast(0)
        // An elapsed time of 2300 ms gives (2 + 1) * 1000 - 2300 = 700. An elapsed time of exactly
        // 3000 gives 1000, never 0, so the loop never spins.
        return ((elapsed / MILLIS_PER_SECOND) + 1) * MILLIS_PER_SECOND - elapsed
    }

    internal suspend fun onSample(
        lane: Lane,
        sample: ErgSample,
    ) {
        mutex.withLock {
            // Samples are ignored once the race is done.
            if (machine.phase == RacePhase.DONE) return
            val folded = lane.counters.apply(sample)
            lane.workDistanceM = sample.pmWorkDistanceM
            lane.pmLeftWaitToBegin = sample.pmLeftWaitToBegin
            // Retry a failed programming from the sample stream.
            if (lane.programAttempts > 0) programIfDue(lane)
            // A lane reprogrammed after GO is re-based once onto its new work distance.
            if (lane.restartedAfterGo && machine.phase == RacePhase.RUNNING && !lane.finished) {
                // Cleared before re-basing so only the first racing sample after the reprogramming
                // re-bases the lane.
                lane.restartedAfterGo = false
                // Example: a folded distance of 250 m, a PM now reporting 10 m and a GO credit of
                // 0 give 240.
                machine.rebase(lane.device.address, folded.distanceM - sample.pmWorkDistanceM - lane.creditAtGo)
            }
            val now = clock.nowMillis()
            val running = machine.phase == RacePhase.RUNNING && !lane.finished
            // A PM whose workout ended while its lane still races is released (see watchPmEnd).
            watchPmEnd(lane, sample.pmWorkoutEnded && running, now)
            // Stroke counts and the average rate only count racing samples.
            folded.strokeCount?.let {
                if (!lane.finished) lane.lastStrokes = it
                // Fills in the GO count when no stroke count had arrived before GO.
                if (running && lane.strokesAtGo == null) lane.strokesAtGo = it
            }
            if (running) {
                folded.strokeRate?.let {
                    lane.rateSum += it
                    lane.rateCount++
                }
            }
            val raised = machine.onSample(lane.device.address, now, folded.distanceM, folded.speedMps, folded.strokeRate)
            if (raised.isNotEmpty()) {
                handle(raised)
                // Settle right away so the state reflects the event without waiting for the next tick.
                settle(now)
            }
        }
    }

    /**
     * Releases a programmed lane whose PM has reported its workout ended for longer than
     * [PM_END_GRACE_MILLIS]; the timer resets as soon as the signal lapses.
     */
    private fun watchPmEnd(
        lane: Lane,
        live: Boolean,
        now: Long,
    ) {
        if (!live || !lane.programmed) {
            lane.endSince = null
            return
        }
        // The first ended sample starts the timer. With a 3000 ms grace and the first sample at t
        // = 10000, the release happens on the first ended sample after 13000, because the check is
        // strictly greater.
        val since = lane.endSince ?: now.also { lane.endSince = it }
        if (now - since <= PM_END_GRACE_MILLIS) return
        // Clearing programmed first makes later ended samples reset the timer instead of releasing
        // again.
        lane.programmed = false
        lane.endSince = null
        Diag.w(TAG, "The PM on ${lane.device.name} ended before the lane, releasing it")
        // Launched because this function doesn't suspend and the caller holds the mutex, so the PM
        // call runs outside the lock.
        scope.launch { releaseLane(lane) }
    }

    internal suspend fun onLink(lane: Lane) {
        mutex.withLock {
            // A link change may make the lane programmable.
            programIfDue(lane)
            if (machine.phase != RacePhase.DONE) settle(clock.nowMillis())
        }
    }

    /**
     * Programs a connected lane for the goal while the race is armed and no countdown runs,
     * if the user enabled it, with at most [MAX_PROGRAM_ATTEMPTS] attempts.
     */
    private fun programIfDue(lane: Lane) {
        if (lane.source.link.value != ErgLink.CONNECTED || lane.programmed || lane.programming ||
            lane.programAttempts >= MAX_PROGRAM_ATTEMPTS || machine.phase != RacePhase.ARMED ||
            countdownEndsAt != null || !programErg()
        ) {
            return
        }
        // Programming runs outside the mutex, and this flag keeps a second sample or link change
        // from starting another one meanwhile.
        lane.programming = true
        // Counted before the attempt, so a failed or unsupported programming still uses up one of
        // the MAX_PROGRAM_ATTEMPTS tries.
        lane.programAttempts++
        // Keep the job so a later reprogramming can wait for it.
        lane.programJob =
            scope.launch {
                val success = program(lane)
                mutex.withLock {
                    lane.programming = false
                    lane.programmed = success
                }
            }
    }

    /**
     * Reprograms, once, a connected lane whose PM has already left wait-to-begin, after any
     * earlier programming of that lane has completed.
     */
    private fun reprogramIfStarted(lane: Lane) {
        if (!lane.pmLeftWaitToBegin || lane.reprogrammed || !programErg()) return
        if (lane.source.link.value != ErgLink.CONNECTED) return
        // Set before launching so a second go() can't reprogram the lane again.
        lane.reprogrammed = true
        val previous = lane.programJob
        lane.programJob =
            scope.launch {
                // Waits so the two programmings of one lane never overlap.
                reprogramIfStarted(previous, lane)
            }
    }

    internal suspend fun program(lane: Lane): Boolean {
        val piece =
            when (goal) {
                is RaceGoal.Distance -> goal.meters.takeIf { Pm5Programs.supported(PieceSpec.Distance(it)) }?.let {
                    val split = Pm5Programs.defaultSplit(Work.Distance(it)) as Work.Distance
                    Pm5Programs.fixedDistance(it, split.meters)
                }
                is RaceGoal.Time -> goal.millis.takeIf { Pm5Programs.supported(PieceSpec.Time(it)) }?.let {
                    val split = Pm5Programs.defaultSplit(Work.Time(it)) as Work.Time
                    Pm5Programs.fixedTime(it, split.millis)
                }
            } ?: return false
        return try {
            lane.source.program(piece).also { accepted ->
                if (!accepted) {
                    Diag.w(TAG, "The PM on ${lane.device.name} did not accept the race programming")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Diag.e(TAG, "Programming the PM on ${lane.device.name} failed", e)
            false
        }
    }

    /** Pushes each lane's pace distance into the machine, then snapshots. */
    private fun takeSnapshot(now: Long): RaceSnapshot {
        for (lane in lanes) {
            machine.paceDistance(
                lane.device.address,
                lane.source.kind.value.paceDistanceM,
            )
        }
        return machine.snapshot(now)
    }

    /**
     * Takes a snapshot, handles the machine's new events, saves the race once it has finished,
     * and publishes the state. Must hold [mutex].
     */
    private suspend fun settle(now: Long): RaceSnapshot {
        val snapshot = takeSnapshot(now)
        handle(machine.takeEvents())
        // The saved flag limits this to a single save, however many settles follow the finish.
        if (finishPending && !saved) save(snapshot, now)
        publish(snapshot)
        return snapshot
    }

    private fun handle(raised: List<RaceEvent>) {
        for (event in raised) {
            when (event) {
                is RaceEvent.LaneFinished -> byAddress[event.lane]?.finished = true
                RaceEvent.RaceFinished -> finishPending = true
            }
        }
    }

    private fun recordPoints(snapshot: RaceSnapshot) {
        for (laneSnapshot in snapshot.lanes) {
            val lane = byAddress[laneSnapshot.lane] ?: continue
            addPoint(lane, snapshot.elapsedMillis, laneSnapshot.distanceM)
        }
    }

    private fun addPoint(
        lane: Lane,
        tMillis: Long,
        distanceM: Double,
    ) {
        // One point per timestamp: a repeat of the last one is skipped.
        val last = lane.pointMillis.lastOrNull()
        // A repeated timestamp, such as the GO point or a tick at the same time as the closing
        // point, keeps only the first distance.
        if (last == null || last != tMillis) {
            lane.pointMillis += tMillis
            lane.pointDistances += distanceM
        }
    }

    /**
     * Stores the race with its lanes and chart points, then schedules the PM release. Only the
     * first call saves, and a race that never went stores nothing.
     */
    private suspend fun save(
        snapshot: RaceSnapshot,
        now: Long,
    ) {
        // Set before the GO check, so a race stopped before GO stores nothing and also stops the
        // ticker. No release is scheduled on that path, and stop releases the PMs directly.
        saved = true
        val startedAt = goMillis ?: return
        val endedAt = startedAt + snapshot.elapsedMillis
        val snapshots = snapshot.lanes.associateBy { it.lane }
        // Each lane's closing point.
        for (laneSnapshot in snapshot.lanes) {
            val lane = byAddress[laneSnapshot.lane] ?: continue
            addPoint(lane, snapshot.elapsedMillis, laneSnapshot.distanceM)
        }
        val (kind, value) =
            when (goal) {
                is RaceGoal.Distance -> "DISTANCE" to goal.meters.toLong()
                is RaceGoal.Time -> "TIME" to goal.millis
            }
        val raceEntity =
            RaceEntity(
                startMillis = startedAt,
                goalType = kind,
                goalValue = value,
                countdownSeconds = countdownSeconds,
                endMillis = endedAt,
            )
        val laneEntities =
            lanes.map { lane ->
                val laneSnapshot = checkNotNull(snapshots[lane.device.address])
                laneEntity(lane, laneSnapshot, snapshot.elapsedMillis)
            }
        try {
            raceId =
                dao.save(raceEntity, laneEntities) { ids ->
                    // Each lane's points belong to the lane row stored at the same index.
                    lanes.flatMapIndexed { index, lane ->
                        lane.pointMillis.indices.map { i ->
                            RacePointEntity(0L, ids[index], lane.pointMillis[i], lane.pointDistances[i])
                        }
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Diag.e(TAG, "Saving the race failed", e)
        }
        // The PMs are released after a delay.
        scheduleRelease()
    }

    private fun laneEntity(
        lane: Lane,
        snapshot: LaneSnapshot,
        raceElapsedMillis: Long,
    ): RaceLaneEntity {
        val kind = lane.source.kind.value
        // Pace over the kind's pace distance, from the finish time or, for an unfinished lane,
        // the race time. A lane that never moved has no pace.
        val finishMillis = snapshot.finishMillis ?: raceElapsedMillis
        val avgPaceSec =
            if (snapshot.distanceM > 0.0 && finishMillis > 0) {
                // Example: 420000 ms over 2000 m with a 500 m pace distance gives 420 / 2000 * 500
                // = 105 s.
                finishMillis / MILLIS_PER_SECOND_DOUBLE / snapshot.distanceM * kind.paceDistanceM
            } else {
                null
            }
        val strokeCount =
            lane.strokesAtGo?.let { go -> lane.lastStrokes?.let { (it - go).coerceAtLeast(0) } } ?: 0
        // Example: a rate sum of 2700 over 100 samples gives 27. A lane with no racing rate
        // samples has no average.
        val avgSpm = if (lane.rateCount > 0) (lane.rateSum / lane.rateCount.toDouble()).roundToInt() else null
        return RaceLaneEntity(
            raceId = 0,
            address = lane.device.address,
            name = lane.device.name,
            kind = kind.name.takeIf { kind != ErgKind.UNKNOWN },
            finishMillis = snapshot.finishMillis,
            distanceM = snapshot.distanceM,
            avgPaceSec = avgPaceSec,
            avgRate = avgSpm,
            strokes = strokeCount,
            position = snapshot.position,
            falseStart = snapshot.falseStart,
        )
    }

    private fun scheduleRelease() {
        releaseJob =
            scope.launch {
                delay(RELEASE_DELAY_MILLIS)
                releaseNow()
            }
    }

    /**
     * Releases every PM at most once; the flag under the mutex keeps concurrent callers to a
     * single release. A pending delayed release is cancelled unless it is the caller.
     */
    private suspend fun releaseNow() {
        val alreadyReleased =
            mutex.withLock {
                val wasReleased = released
                released = true
                wasReleased
            }
        releaseJob?.takeIf { it !== coroutineContext[Job] }?.cancel()
        if (alreadyReleased) return
        // Lanes are released outside the mutex, so slow PM calls don't block samples or the
        // ticker.
        for (lane in lanes) releaseLane(lane)
    }

    private suspend fun releaseLane(lane: Lane) {
        try {
            lane.source.release()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Diag.e(TAG, "Releasing the PM on ${lane.device.name} failed", e)
        }
    }

    private fun publish(snapshot: RaceSnapshot) {
        mutableState.value = buildState(snapshot)
    }

    private fun buildState(snapshot: RaceSnapshot): RaceState {
        val phase =
            when {
                machine.phase == RacePhase.DONE -> RacePhase.DONE
                machine.phase == RacePhase.RUNNING -> RacePhase.RUNNING
                // COUNTDOWN exists only in the published state. The machine stays ARMED until GO,
                // so the countdown is read from countdownEndsAt.
                countdownEndsAt != null -> RacePhase.COUNTDOWN
                else -> RacePhase.ARMED
            }
        return RaceState(
            phase = phase,
            elapsedMillis = snapshot.elapsedMillis,
            countdownEndsAt = countdownEndsAt,
            lanes =
                snapshot.lanes.mapNotNull { laneSnapshot ->
                    val lane = byAddress[laneSnapshot.lane] ?: return@mapNotNull null
                    RaceLaneState(
                        address = lane.device.address,
                        name = lane.device.name,
                        kind = lane.source.kind.value,
                        link = lane.source.link.value,
                        snapshot = laneSnapshot,
                    )
                },
            goal = goal,
            raceId = raceId,
        )
    }

    internal class Lane(
        val device: SavedDevice,
        val source: ErgSource,
    ) {
        val counters = ErgCounters()
        val pointMillis = ArrayList<Long>()
        val pointDistances = ArrayList<Double>()

        /** The work distance credited to this lane at GO. */
        var creditAtGo = 0.0

        /** Set when the PM was reprogrammed after the countdown started; the next racing sample re-bases the lane. */
        var restartedAfterGo = false

        /** The latest work distance the PM reported. */
        var workDistanceM = 0.0
        var finished = false
        var programmed = false
        var pmLeftWaitToBegin = false
        var reprogrammed = false
        var programAttempts = 0
        var programming = false
        var programJob: Job? = null
        var endSince: Long? = null

        // Stroke count and average rate, accumulated while the lane races.
        /** The stroke count at GO, subtracted from [lastStrokes] for the racing count. */
        var strokesAtGo: Int? = null

        /** The latest stroke count, frozen once the lane finishes. */
        var lastStrokes: Int? = null
        var rateSum = 0L
        var rateCount = 0
    }

    companion object {
        private const val TAG = "RaceRecorder"
        private const val MAX_PROGRAM_ATTEMPTS = 2
        private const val PM_END_GRACE_MILLIS = 3_000L
        private const val RELEASE_DELAY_MILLIS = 15_000L
        private const val MILLIS_PER_SECOND = 1_000L
        private const val MILLIS_PER_SECOND_DOUBLE = 1_000.0
    }
}
