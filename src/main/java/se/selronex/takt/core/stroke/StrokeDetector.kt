package se.selronex.takt.core.stroke

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Detects strokes from streaming [AccelSample]s and emits a [StrokeEvent] when one is recognised.
 * Returns an event when one is ready, or null.
 *
 * It discovers the sign of the boat axis from the trough direction of its own detected events. A
 * confirmation phase requires repeated troughs of one polarity before locking; afterwards strokes are
 * emitted as troughs in the projected signal, each measured against a rolling baseline and a local
 * stroke threshold.
 */
@Suppress("MagicNumber", "detekt:TooManyFunctions")
class StrokeDetector(private val constants: DetectorConstants = DetectorConstants,
                     private val profiles: SampleListener? = null) {

    private companion object {
        const val NO_EVENT = Long.MIN_VALUE
    }

    private val gravityFilter = GravityFilter(DetectorConstants.GRAVITY_TIME_CONSTANT_SECONDS)
    private val axisEstimator = AxisEstimator(DetectorConstants.AXIS_WINDOW_NANOS)
    private val lowPass = LowPass(DetectorConstants.LOW_PASS_HZ)
    private val positive = Trough(DetectorConstants.TROUGH_CAPACITY_SAMPLES)
    private val negative = Trough(DetectorConstants.TROUGH_CAPACITY_SAMPLES)

    // The rolling baseline: mean, with decaying upper and lower envelopes.
    private var mean = 0F; private var upper = 0F; private var lower = 0F; private var seeded = false

    // A confirmation candidate declares a polarity but must recur before it becomes lasting.
    private val candidateTimes = LongArray(DetectorConstants.LOCK_CANDIDATES); private val candidateDepths = FloatArray(DetectorConstants.LOCK_CANDIDATES)
    private val candidateSigns = FloatArray(DetectorConstants.LOCK_CANDIDATES); private var candidateCount = 0

    // A bounded FIFO of emitted events awaiting return to the caller.
    private val queueCapacity = 4
    private val queueTimes = LongArray(queueCapacity); private val queueDepths = FloatArray(queueCapacity)
    private var queueHead = 0; private var queueCount = 0

    private var lastEventTime = NO_EVENT
    private var lastIntervalNanos = 900_000_000L
    private var strokeDepth = 0F
    private var previousTime = 0L
    private var started = false
    private var startTime = 0L

    /** Push one reading; returns a [StrokeEvent] once a confirmed stroke is recognised, else null. */
    fun add(sample: AccelSample): StrokeEvent? {
        // The first sample assumes 0.02 s. Later gaps are capped at 0.25 s, and zero or backward
        // gaps fall back to 0.02 s, so the filters never see a non-positive step.
        val dt = if (!started) { started = true; startTime = sample.timeNanos; DetectorConstants.NOMINAL_DT_SECONDS }
            else ((sample.timeNanos - previousTime) / 1e9F).takeIf { it > 0f }?.coerceAtMost(DetectorConstants.MAX_DT_SECONDS) ?: DetectorConstants.NOMINAL_DT_SECONDS
        previousTime = sample.timeNanos
        val linear = gravityFilter.linear(sample.x, sample.y, sample.z, dt)
        axisEstimator.add(sample.timeNanos, linear, gravityFilter.gravity)
        val axis = axisEstimator.axis()
        if (axis != null) {
            process(sample.timeNanos, linear[0] * axis[0] + linear[1] * axis[1] + linear[2] * axis[2], dt)
        }
        return dequeue()
    }

    /** Forget everything (call on session start/stop). */
    fun reset() {
        gravityFilter.reset(); axisEstimator.reset(); lowPass.reset()
        positive.reset(); negative.reset(); candidateCount = 0
        queueHead = 0; queueCount = 0
        // Clearing seeded and started also re-seeds the baseline and the time base on the next
        // sample.
        started = false; seeded = false
        lastEventTime = NO_EVENT; lastIntervalNanos = 900_000_000L; strokeDepth = 0F
        profiles?.reset()
    }

    private fun process(timeNanos: Long, projected: Float, dt: Float) {
        val value = lowPass.filter(projected, dt)
        updateBaseline(value, dt)
        // The first second only settles the filter and baseline; no trough may arm yet.
        if (timeNanos - startTime < DetectorConstants.WARMUP_NANOS) return

        // A new trough may only arm once the refractory interval after the last event has passed.
        val canArm = lastEventTime == NO_EVENT || timeNanos - lastEventTime > DetectorConstants.REFRACTORY_NANOS

        if (axisEstimator.signLocked) {
            profiles?.onSample(timeNanos, value)
            detectStroke(timeNanos, value, canArm)
        } else {
            detectCandidate(timeNanos, value, canArm)
        }
    }

    /** Stroke phase: accept each closed trough of the locked polarity; unlock after a long loud silence. */
    private fun detectStroke(timeNanos: Long, value: Float, canArm: Boolean) {
        // lastEventTime is always set while locked, since locking accepts at least two candidates.
        // Unlock needs more than 6 s with no accepted stroke while the envelope spread still
        // exceeds 1.2.
        if (positive.update(value, mean, strokeThreshold(timeNanos), timeNanos, canArm, DetectorConstants.REBOUND_FRACTION)) {
            positive.locate(DetectorConstants.CENTROID_FRACTION)
            // A closed trough narrower than 60 ms at 70% depth is dropped without updating the
            // stroke time or threshold.
            if (positive.widthNanos >= DetectorConstants.MIN_TROUGH_WIDTH_NANOS) accept(positive.centreTime, positive.depth)
        } else if (timeNanos - lastEventTime > DetectorConstants.RELOCK_SILENCE_NANOS && upper - lower > 1.2F) unlock()
    }

    /** Confirmation phase: propose polarity candidates without accepting them. */
    private fun detectCandidate(timeNanos: Long, value: Float, canArm: Boolean) {
        if (upper - lower < DetectorConstants.AMPLITUDE_FLOOR_MPS2) candidateCount = 0   // too quiet to detect on

        // Example: an envelope spread of 2.0 gives 0.9; below about 1.33 the floor of 0.6 applies.
        val threshold = maxOf((upper - lower) * DetectorConstants.THRESHOLD_FRACTION, DetectorConstants.AMPLITUDE_FLOOR_MPS2)
        when {
            // The negative side watches -value, so peaks above the mean act as troughs. `when`
            // skips it on a sample that closes a positive trough.
            positive.update(value, mean, threshold, timeNanos, canArm, DetectorConstants.REBOUND_FRACTION)
                -> finishTrough(true)
            negative.update(-value, -mean, threshold, timeNanos, canArm, DetectorConstants.REBOUND_FRACTION)
                -> finishTrough(false)
        }
    }

    private fun finishTrough(positiveSide: Boolean) {
        val trough = if (positiveSide) positive else negative
        trough.locate(DetectorConstants.CENTROID_FRACTION)
        if (trough.widthNanos < DetectorConstants.MIN_TROUGH_WIDTH_NANOS) return
        if (positiveSide) addCandidate(+1F, trough.centreTime, trough.depth)
        else addCandidate(-1F, trough.centreTime, trough.depth)
    }

    /** Adaptive lower bound below the local stroke's own decaying peak. */
    private fun strokeThreshold(timeNanos: Long): Float {
        // Seconds since the last stroke, less a grace of 1.25 × the last interval. Example:
        // interval 2 s, depth 3 gives a threshold of 1.8 until 2.5 s after the stroke. At 3.5 s it
        // is 1.8·e⁻¹ ≈ 0.66, and it never goes below 0.6.
        val elapsed = ((timeNanos - lastEventTime) / 1e9F - lastIntervalNanos * DetectorConstants.STROKE_HOLD_INTERVALS / 1e9F).coerceAtLeast(0F)
        return max(strokeDepth * exp(-DetectorConstants.STROKE_ENVELOPE_DECAY_PER_SEC * elapsed) * DetectorConstants.STROKE_THRESHOLD_FRACTION, DetectorConstants.AMPLITUDE_FLOOR_MPS2)
    }

    private fun accept(timeNanos: Long, depth: Float) {
        if (lastEventTime != NO_EVENT) {
            // The first stroke keeps the previous interval. Later ones are clamped to 0.9–6 s,
            // bounding the threshold's grace period.
            lastIntervalNanos = (timeNanos - lastEventTime).coerceIn(DetectorConstants.REFRACTORY_NANOS, DetectorConstants.MAX_INTERVAL_NANOS)
        }
        strokeDepth = depth; lastEventTime = timeNanos
        enqueue(timeNanos, depth)
    }

    /** Record one candidate; confirmation occurs when two agree on polarity inside the window. */
    private fun addCandidate(sign: Float, timeNanos: Long, depth: Float) {
        expireCandidates(timeNanos)
        // At most two candidates of opposite sign survive between calls, because any pair of one
        // sign locks and clears the list. So this slot is always in range.
        candidateTimes[candidateCount] = timeNanos; candidateDepths[candidateCount] = depth
        candidateSigns[candidateCount] = sign; candidateCount++
        lastEventTime = timeNanos
        // With lastEventTime set above, no trough on either side arms for 0.9 s. This keeps the
        // rebound of the same motion from becoming an opposite candidate.
        positive.reset()
        negative.reset()
        val agreeing = (0 until candidateCount).count { candidateSigns[it] == sign }
        if (agreeing >= 2) lockPolarity(sign)
        else if (candidateCount == candidateTimes.size) candidateCount = 0   // contradiction
    }

    /**
     * Keeps candidates within 4 s of the newest, compacting in place and preserving order.
     */
    private fun expireCandidates(newestNanos: Long) {
        var write = 0
        for (read in 0 until candidateCount)
            if (newestNanos - candidateTimes[read] <= DetectorConstants.CANDIDATE_MAX_AGE_NANOS) {
                candidateTimes[write] = candidateTimes[read]; candidateDepths[write] = candidateDepths[read]
                candidateSigns[write] = candidateSigns[read]; write++
            }
        candidateCount = write
    }

    private fun lockPolarity(sign: Float) {
        axisEstimator.lockSign(sign)
        // Stroke detection watches only `positive`. For a negative lock, the baseline, envelopes
        // and filter state are mirrored to follow the sign-locked projection without a jump.
        if (sign < 0) { val old = lower; lower = -upper; upper = -old; mean = -mean; lowPass.negate() }
        // Cleared so the first replayed candidate is not measured against the newest candidate's
        // time. That would give a negative interval, clamped to 0.9 s. It keeps the default
        // interval instead.
        lastEventTime = NO_EVENT
        for (index in 0 until candidateCount)
            // Replays the agreeing candidates in time order as real strokes, so up to two events
            // are queued at once; add returns them one per call, on this and the next sample.
            if (candidateSigns[index] == sign) accept(candidateTimes[index], candidateDepths[index])
        candidateCount = 0
    }

    private fun unlock() {
        axisEstimator.unlock(); candidateCount = 0; positive.reset(); negative.reset()
        lastEventTime = NO_EVENT; profiles?.reset()
    }

    private fun enqueue(timeNanos: Long, depth: Float) {
        if (queueCount == queueCapacity) return   // caller did not drain; drop the newest
        val index = (queueHead + queueCount) % queueCapacity
        queueTimes[index] = timeNanos; queueDepths[index] = depth; queueCount++
    }

    private fun dequeue(): StrokeEvent? {
        if (queueCount == 0) return null
        val event = StrokeEvent(queueTimes[queueHead], queueDepths[queueHead])
        queueHead = (queueHead + 1) % queueCapacity; queueCount--
        return event
    }

    /** Mean seeded on the first sample, then a time-based moving average; envelopes decay toward it. */
    private fun updateBaseline(value: Float, dt: Float) {
        if (!seeded) { seeded = true; mean = value; upper = value; lower = value; return }
        // Moving average with a 3 s time constant; dt 0.02 gives a weight of about 0.0066.
        mean += (dt / (DetectorConstants.MEAN_TAU_SECONDS + dt)) * (value - mean)
        // Envelopes relax toward the mean by 0.3·dt per step (0.994 at 50 Hz). A value beyond
        // either one moves it at once.
        val decay = 1F - (DetectorConstants.ENVELOPE_DECAY_PER_SEC * dt).coerceAtMost(1F)
        upper = max(value, mean + (upper - mean) * decay)
        lower = min(value, mean + (lower - mean) * decay)
    }

    /** Measures one below-baseline trough and its width at a given fraction of its depth. */
    @Suppress("detekt:RecursivePropertyAccessor")
    private class Trough(capacity: Int) {
        private val times = LongArray(capacity)
        private val depths = FloatArray(capacity)
        private var recorded = 0
        var armed = false
        var minValue = 0F
        var minTime = 0L
        var meanAtMin = 0F
        private var minIndex = 0
        private var first = 0
        private var last = 0

        val depth get() = meanAtMin - minValue
        val widthNanos get() = times[last] - times[first]
        /**
         * The midpoint of the width bounds, which need not equal minTime for a skewed trough.
         */
        val centreTime get() = (times[first] + times[last]) / 2
        fun reset() { recorded = 0; armed = false }

        /** Fill the bounds at [fraction] of the depth after the episode has ended. */
        fun locate(fraction: Float) {
            // Widens from the minimum over contiguous samples at least fraction × depth deep. Each
            // sample's depth is taken against its own mean; exitDepth uses the mean at the
            // minimum.
            val exitDepth = fraction * depth; first = minIndex; last = minIndex
            while (first > 0 && depths[first - 1] >= exitDepth) first--
            while (last < recorded - 1 && depths[last + 1] >= exitDepth) last++
        }

        /** Returns true exactly on the recovery that closes an armed episode. */
        fun update(value: Float, mean: Float, threshold: Float, timeNanos: Long,
                   canArm: Boolean, rebound: Float): Boolean {
            if (!armed) {
                if (canArm && mean - value >= threshold) {
                    armed = true; recorded = 0; record(value, mean, timeNanos)
                    minIndex = 0; minValue = value; minTime = timeNanos; meanAtMin = mean
                }
                return false
            }
            record(value, mean, timeNanos)
            when {
                value < minValue -> { minIndex = recorded - 1; minValue = value; minTime = timeNanos
                    meanAtMin = mean }
                // Closes once the value has risen rebound × depth above the minimum. Example:
                // depth 2, rebound 0.6 closes at 1.2 above the minimum. A new minimum is checked
                // first, so the trough keeps deepening until then.
                value - minValue >= rebound * depth -> { armed = false; return true }
            }
            return false
        }

        private fun record(value: Float, mean: Float, timeNanos: Long) {
            if (recorded == times.size) return   // buffer full; further samples are dropped
            times[recorded] = timeNanos; depths[recorded] = mean - value; recorded++
        }
    }
}
