package se.selronex.takt.core.metrics

import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.geo.DistanceAccumulator
import se.selronex.takt.core.geo.Fix
import se.selronex.takt.core.geo.FixFilter
import se.selronex.takt.core.geo.SpeedWindow
import se.selronex.takt.core.geo.Split
import se.selronex.takt.core.stroke.StrokeEvent

/**
 * The live brain: fixes and stroke edges in, one [LiveSnapshot] out. Pure Kotlin.
 */
class LiveMetrics(
    startMillis: Long,
    rateWindow: Int = 1,
) {
    private val filter = FixFilter()
    private val accumulator = DistanceAccumulator()
    private val speedWindow = SpeedWindow()
    private val strokeRate = StrokeRate(rateWindow)
    private var previousFix: Fix? = null
    private var ergDistanceM: Double? = null
    private var ergRate: TimedValue? = null
    private var ergPower: TimedValue? = null
    private var ergDrag: TimedValue? = null
    private var heartRate: Int? = null
    private var heartRateMillis: Long = 0

    /** The distance pace is quoted over, metres: 500 by default, taken from the erg's kind
     * once a bike erg reports. */
    var paceDistanceM: Double = 500.0
        private set

    /** Outing-wide stats — the Total view, and the segment used as-is when nothing else is
     * running. */
    val outing = SegmentStats(startMillis)

    /** The segment being followed — the interval in progress, or a fixed piece driven down
     * — or null when nothing is running (Total shows). The caller points it at a new
     * instance on each start-of-interval / go-active and clears it on end, so the live
     * instance and every saved one are the same [SegmentStats] type with the same rules. */
    var segment: SegmentStats? = null

    /** The cumulative distance, metres: the erg's reported total whenever it has reported,
     * otherwise the phone's accumulated estimate. */
    val cumulativeDistanceM: Double get() = ergDistanceM ?: accumulator.totalMeters

    fun onFix(fix: Fix) {
        // The erg is the authority once it is talking, so never mix the two sources.
        if (ergDistanceM != null) return
        // Rejected fixes return before previousFix moves, so the derived speed always spans two
        // accepted fixes.
        if (!filter.accept(fix)) return
        val previous = previousFix
        val meters = accumulator.add(fix)
        previousFix = fix
        // Without a reported speed, metres are divided by the seconds between accepted fixes. For
        // example, 12 m over 2_000 ms gives 6 m/s. The first accepted fix has no predecessor, so
        // it adds no speed unless it reports one.
        val speed = fix.speedMps
            ?: previous?.let { meters / ((fix.timeMillis - it.timeMillis) / 1_000.0) }
        if (speed != null) speedWindow.add(fix.timeMillis, speed)
    }

    /** One ERG notification: total distance plus the machine's own live numbers (any of
     * which an unknown machine may omit). Switches the follower to the erg's distance
     * permanently. */
    fun onErgSample(
        nowMillis: Long,
        distanceM: Double,
        speedMps: Double,
        strokeRate: Int?,
        powerW: Int?,
        dragFactor: Int?,
        kind: ErgKind = ErgKind.UNKNOWN,
    ) {
        ergDistanceM = distanceM
        // Only a bike erg changes the pace distance. Nothing resets it afterwards, so it stays for
        // the rest of this instance.
        if (kind == ErgKind.BIKE) paceDistanceM = kind.paceDistanceM
        speedWindow.add(nowMillis, speedMps)
        if (strokeRate != null) ergRate = TimedValue(strokeRate, nowMillis)
        if (powerW != null) ergPower = TimedValue(powerW, nowMillis)
        if (dragFactor != null) ergDrag = TimedValue(dragFactor, nowMillis)
    }

    fun onStroke(event: StrokeEvent, timeMillis: Long) {
        strokeRate.onStroke(event.timeNanos)
        // Both strokes read cumulativeDistanceM, so after the first erg sample they record erg
        // metres, not phone metres.
        outing.onStroke(timeMillis, cumulativeDistanceM)
        segment?.onStroke(timeMillis, cumulativeDistanceM)
    }

    fun onHeartRate(bpm: Int, timeMillis: Long) {
        heartRate = bpm
        heartRateMillis = timeMillis
    }

    /** Current speed, from the speed window. */
    fun speedMps(nowMillis: Long): Double? = speedWindow.speedMps(nowMillis)

    /** Advance the outing's and the current segment's per-second accrual to [nowMillis],
     * with the heart rate if it is still fresh. */
    fun advance(nowMillis: Long) {
        val bpm = freshHeartRate(nowMillis)
        outing.onSecond(nowMillis, cumulativeDistanceM, bpm)
        segment?.onSecond(nowMillis, cumulativeDistanceM, bpm)
    }

    /** Advance and snapshot in one step, so the two always pair. */
    fun tick(nowMillis: Long, nowNanos: Long): LiveSnapshot {
        // Accrual runs first so the averages in the snapshot include this second.
        advance(nowMillis)
        return snapshot(nowMillis, nowNanos)
    }

    fun snapshot(nowMillis: Long, nowNanos: Long): LiveSnapshot {
        // With no segment running, the whole outing supplies the per-segment fields.
        val s = segment ?: outing
        val speed = speedMps(nowMillis)
        return LiveSnapshot(
            rateSpm = freshAt(ergRate, nowMillis) ?: strokeRate.spm(nowNanos),
            splitSec = Split.secondsPer(speed, paceDistanceM),
            speedMps = speed,
            distanceM = s.distanceAt(cumulativeDistanceM),
            elapsedMillis = s.elapsedMillis(nowMillis),
            strokes = s.strokes,
            distancePerStrokeM = s.distancePerStrokeM(),
            heartRate = freshHeartRate(nowMillis),
            avgRateSpm = s.avgRateSpm(),
            avgSplitSec = s.avgSplitSec(paceDistanceM),
            wallMillis = nowMillis,
            powerW = freshAt(ergPower, nowMillis),
            dragFactor = freshAt(ergDrag, nowMillis),
            paceDistanceM = paceDistanceM,
        )
    }

    /**
     * The limit is inclusive: a reading at 1_000 still shows at 11_000 and is dropped at 11_001.
     */
    private fun freshHeartRate(nowMillis: Long): Int? =
        heartRate?.takeIf { nowMillis - heartRateMillis <= HEART_RATE_STALE_MILLIS }

    /**
     * Erg values last at most 5 s after their packet. The last reading is kept, so a later packet
     * with a value makes it fresh again.
     */
    private fun freshAt(value: TimedValue?, nowMillis: Long): Int? =
        value?.takeIf { nowMillis - it.timeMillis <= ERG_STALE_MILLIS }?.value

    private companion object {
        const val HEART_RATE_STALE_MILLIS = 10_000L
        /** The erg's own telemetry outlives a beat or two of coarse packets — hold its last
         * published number this long before letting the display fall back to an estimate. */
        const val ERG_STALE_MILLIS = 5_000L
    }

    private class TimedValue(val value: Int, val timeMillis: Long)
}
