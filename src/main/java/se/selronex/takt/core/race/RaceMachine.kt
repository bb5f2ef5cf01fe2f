package se.selronex.takt.core.race

/** Below this speed (m/s) no pace is shown. */
private const val MIN_PACE_SPEED = 0.3

private const val DEFAULT_PACE_DISTANCE = 500.0

private const val FALSE_START_METERS = 2.0

/**
 * Pure race logic: convert absolute machine distances into one shared race distance and judge who
 * is first over the finish. No clocks; all time is fed in from outside.
 *
 * Per ergometer: offset = latest raw at go, race distance = raw − offset, frozen at the finish so
 * that work after it does not show. Times in millis from go.
 */
internal class RaceMachine(
    lanes: List<String>,
    private val goal: RaceGoal,
    paceDistanceM: Map<String, Double> = emptyMap(),
) {
    private val states = lanes.map { Lane(it, paceDistanceM[it] ?: DEFAULT_PACE_DISTANCE) }
    private val byId = states.associateBy { it.id }
    private val order = states.toMutableList()

    var phase: RacePhase = RacePhase.ARMED
        private set
    private var goAt = 0L
    private var endedAt = 0L
    private var armed = false

    private val pending = mutableListOf<RaceEvent>()
    /**
     * Finishers come first, ordered by earlier finish; everyone else, and finishers with equal
     * times, rank by greater race distance.
     */
    private val byDistance =
        Comparator<Lane> { a, b ->
            val af = a.finishMillis
            val bf = b.finishMillis
            when {
                af != null && bf != null && af != bf -> af.compareTo(bf)
                af != null && bf == null -> -1
                af == null && bf != null -> 1
                else -> b.distance.compareTo(a.distance)
            }
        }

    /**
     * Remembers each lane's latest raw as the baseline for the false-start check at [go].
     */
    fun arm(now: Long) {
        if (phase != RacePhase.ARMED) return
        armed = true
        for (l in states) l.armRaw = l.lastRaw
    }

    /**
     * Start the race. [workDistanceM] = work already done, subtracted when the offset is set.
     * A lane that has moved more than [FALSE_START_METERS] since arm is marked as a false start.
     */
    fun go(
        now: Long,
        workDistanceM: Map<String, Double> = emptyMap(),
    ) {
        if (phase != RacePhase.ARMED) return
        goAt = now
        phase = RacePhase.RUNNING
        for (l in states) {
            val raw = l.lastRaw
            val base = l.armRaw
            // Only checked when arm ran; a lane with no raw reading at arm or go is never flagged.
            if (armed && raw != null && base != null && raw - base > FALSE_START_METERS) l.falseStart = true
            // Prior work counts as already rowed, e.g. raw 1200 and work 200 give offset 1000, so
            // race distance starts at 200 m.
            l.offset = raw?.let { it - (workDistanceM[l.id] ?: 0.0) }
        }
    }

    /**
     * Set a new offset for the lane. No effect before go / after the finish.
     */
    fun rebase(
        lane: String,
        offset: Double,
    ) {
        val l = byId[lane] ?: return
        if (phase != RacePhase.RUNNING || l.frozen) return
        l.offset = offset
    }

    /**
     * Feed a sample for lane [lane]; returns the queued events.
     */
    fun onSample(
        lane: String,
        now: Long,
        distanceM: Double,
        speedMps: Double,
        strokeRate: Int?,
    ): List<RaceEvent> {
        val l = byId[lane] ?: return drain()
        if (phase == RacePhase.DONE) return drain()
        // A lane silent at arm takes its first sample after arm as the false-start baseline.
        if (l.armRaw == null && armed) l.armRaw = distanceM
        l.lastRaw = distanceM
        if (phase == RacePhase.RUNNING && !l.frozen) {
            val t = (now - goAt).coerceAtLeast(0L)
            val noOffset = l.offset == null
            // Fallback when go saw no raw reading: this sample becomes zero race distance.
            val base = l.offset ?: distanceM.also { l.offset = it } // safety net when go had no raw reading
            val raceD = (distanceM - base).coerceAtLeast(0.0)
            val first = !l.sampled
            // On the first sample after go, the interpolation segment starts at go (0 ms, 0 m), so
            // a finish inside it is timed from the start; when the offset was only just taken from
            // this sample, the segment has zero length in time instead.
            l.prevT = if (first) (if (noOffset) t else 0L) else l.curT
            l.prevD = if (first) 0.0 else l.curD
            l.curT = t
            l.curD = raceD
            l.distance = raceD
            l.speed = speedMps
            l.rate = strokeRate
            l.sampled = true
            checkFinish(l)
            checkTimeEnd(now)
        }
        return drain()
    }

    /** End the race: freeze all lanes and queue [RaceEvent.RaceFinished]. */
    fun stop(now: Long): List<RaceEvent> {
        if (phase == RacePhase.DONE) return drain()
        if (phase == RacePhase.RUNNING) {
            endedAt = (now - goAt).coerceAtLeast(0L)
            for (l in states) l.frozen = true
        } else {
            endedAt = 0L
        }
        phase = RacePhase.DONE
        pending += RaceEvent.RaceFinished
        return drain()
    }

    /** Take the queued events without new data. */
    fun takeEvents(): List<RaceEvent> = drain()

    /** Set the pace distance for a lane. */
    fun paceDistance(
        lane: String,
        meters: Double,
    ) {
        byId[lane]?.paceDistanceM = meters
    }

    /** Display snapshot. Also judges the time goal when needed. */
    fun snapshot(now: Long): RaceSnapshot {
        // Lets a time goal end on display refresh even when no samples arrive.
        if (phase == RacePhase.RUNNING) checkTimeEnd(now)
        val elapsed =
            when (phase) {
                RacePhase.ARMED, RacePhase.COUNTDOWN -> 0L
                RacePhase.RUNNING -> (now - goAt).coerceAtLeast(0L)
                RacePhase.DONE -> endedAt
            }
        order.sortWith(byDistance)
        val leader = order.firstOrNull()?.distance ?: 0.0
        val snaps =
            order.mapIndexed { i, l ->
                // pace = seconds per pace distance = paceDistanceM/speed (at or below MIN_PACE_SPEED → null)
                val pace = if (l.speed > MIN_PACE_SPEED) l.paceDistanceM / l.speed else null
                // finished lanes keep their frozen gap, the others are measured against the leader
                val behind = if (l.finishMillis != null) l.frozenGap else (leader - l.distance).coerceAtLeast(0.0)
                LaneSnapshot(
                    lane = l.id,
                    position = i + 1,
                    distanceM = l.distance,
                    paceSec = pace,
                    strokeRate = l.rate,
                    gapM = behind,
                    finishMillis = l.finishMillis,
                    falseStart = l.falseStart,
                    sampled = l.sampled,
                )
            }
        return RaceSnapshot(elapsed, snaps)
    }

    private fun checkFinish(l: Lane) {
        val meters = (goal as? RaceGoal.Distance)?.meters ?: return
        if (l.finishMillis != null || l.curD < meters) return
        val span = l.curD - l.prevD
        // interpolate the finish time between the previous and the current sample
        val frac = if (span > 0.0) (meters - l.prevD) / span else 1.0
        // Linear interpolation of the crossing, e.g. prevD 990 at 180000 ms and curD 1010 at
        // 184000 ms with a 1000 m goal gives frac 0.5, so 182000 ms.
        val t = l.prevT + Math.round((l.curT - l.prevT) * frac)
        l.finishMillis = t
        l.distance = meters.toDouble()
        l.frozenGap = 0.0
        l.frozen = true
        pending += RaceEvent.LaneFinished(l.id, t)
        if (states.all { it.finishMillis != null }) finishRace(t)
    }

    private fun checkTimeEnd(now: Long) {
        val millis = (goal as? RaceGoal.Time)?.millis ?: return
        if (phase != RacePhase.RUNNING) return
        if (now - goAt < millis) return
        for (l in states) {
            if (l.frozen) continue
            // Distance is interpolated back to the goal time only when this lane's last two
            // samples straddle it; otherwise the last distance stands.
            if (l.sampled && l.curT > millis && l.prevT <= millis && l.curT > l.prevT) {
                val f = (millis - l.prevT).toDouble() / (l.curT - l.prevT)
                l.distance = l.prevD + (l.curD - l.prevD) * f
            }
            l.frozen = true
        }
        // Every lane shares the goal time as its finish time, so the ranking falls back to
        // distance alone.
        for (l in states) {
            l.finishMillis = millis
            pending += RaceEvent.LaneFinished(l.id, millis)
        }
        // Sorted first so the leader is the farthest lane before the gaps are frozen.
        order.sortWith(byDistance)
        val leader = order.firstOrNull()?.distance ?: 0.0
        for (l in states) l.frozenGap = (leader - l.distance).coerceAtLeast(0.0)
        finishRace(millis)
    }

    private fun finishRace(elapsed: Long) {
        val last = states.maxOf { it.finishMillis ?: 0L }
        // The race ends no earlier than the last recorded finish time.
        endedAt = maxOf(elapsed, last)
        phase = RacePhase.DONE
        pending += RaceEvent.RaceFinished
    }

    private fun drain(): List<RaceEvent> =
        if (pending.isEmpty()) {
            emptyList()
        } else {
            // Copy before clearing, so callers keep the events after the queue empties.
            val out = pending.toList()
            pending.clear()
            out
        }

    private class Lane(
        val id: String,
        var paceDistanceM: Double,
    ) {
        var armRaw: Double? = null
        var lastRaw: Double? = null
        var offset: Double? = null

        var distance = 0.0
        var speed = 0.0
        var rate: Int? = null
        var curT = 0L
        var curD = 0.0
        var prevT = 0L
        var prevD = 0.0
        var sampled = false
        var frozen = false
        var frozenGap = 0.0
        var finishMillis: Long? = null
        var falseStart = false
    }
}
