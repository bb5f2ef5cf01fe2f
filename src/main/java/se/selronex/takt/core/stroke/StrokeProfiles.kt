package se.selronex.takt.core.stroke

/**
 * Keeps rolling stroke profiles for display. Plain data logic, no Android types.
 *
 * Samples are kept over a rolling window; each catch-to-catch span is resampled onto a fixed number of
 * points, and the stroke duration for the live trace is the median of the recent catch intervals.
 */
@Suppress("MagicNumber")
class StrokeProfiles(val windowNanos: Long = 8_000_000_000L,
                     val traceNanos: Long = 4_000_000_000L,
                     val points: Int = 64,
                     val keep: Int = 10) : SampleListener {
    private companion object {
        const val MIN_SLICE_SAMPLES = 10
        const val MIN_PROFILES = 3
        const val INITIAL_CAPACITY = 1024
    }

    private var times = LongArray(INITIAL_CAPACITY); private var values = FloatArray(INITIAL_CAPACITY)
    private var head = 0; private var size = 0
    private var sampleCount = 0

    private var lastCatch: Long? = null
    private val catches = ArrayList<Long>()
    private val intervals = ArrayList<Long>()
    private val profiles = ArrayList<FloatArray>()

    @Synchronized
    override fun onSample(timeNanos: Long, value: Float) {
        if (size == times.size) grow()
        val slot = (head + size) % times.size
        // Drops samples older than windowNanos before the newest, always keeping the newest one.
        times[slot] = timeNanos; values[slot] = value; size++
        while (size > 1 && timeNanos - times[head] > windowNanos) { head = (head + 1) % times.size; size-- }
        sampleCount++
    }

    @Synchronized
    fun onStroke(catchNanos: Long) {
        val previous = lastCatch
        lastCatch = catchNanos
        catches.add(catchNanos)
        catches.removeAll { catchNanos - it > windowNanos }
        // The first catch after a reset only sets the reference; there is no interval to measure.
        if (previous == null) return
        intervals.add(catchNanos - previous)
        while (intervals.size > keep) intervals.removeAt(0)
        // The interval is kept even when no profile can be formed.
        val profile = slice(previous, catchNanos) ?: return
        profiles.add(profile)
        while (profiles.size > keep) profiles.removeAt(0)
    }

    /** Mean of the last [keep] profiles, or null with too little to show. */
    @Synchronized
    fun typical(): FloatArray? {
        if (profiles.size < MIN_PROFILES) return null
        val mean = FloatArray(points)
        for (profile in profiles) for (point in 0 until points) mean[point] += profile[point]
        for (point in 0 until points) mean[point] /= profiles.size
        return mean
    }

    @Synchronized
    fun lastTen(): List<FloatArray> = profiles.map { it.copyOf() }

    /** Samples since the last catch, with phase scaled by the median interval, up to one full stroke. */
    @Synchronized
    fun current(): PhaseTrace? {
        val since = lastCatch ?: return null
        if (intervals.isEmpty()) return null
        // Upper median for even counts: intervals of 1, 2, 3 and 4 s give 3 s.
        val duration = intervals.sorted()[intervals.size / 2].toDouble()
        val x = ArrayList<Float>(); val y = ArrayList<Float>()
        for (age in 0 until size) {
            val slot = (head + age) % times.size
            if (times[slot] < since) continue
            val phase = ((times[slot] - since) / duration).toFloat()
            // Samples are stored oldest first, so the first phase past one stroke ends the trace.
            if (phase > 1f) break
            x.add(phase); y.add(values[slot])
        }
        return PhaseTrace(x.toFloatArray(), y.toFloatArray())
    }

    /** Raw time-based trace: the last [traceNanos], oldest first, plus stroke marks. */
    @Synchronized
    fun raw(): RawTrace {
        val now = if (size == 0) 0L else times[(head + size - 1) % times.size]
        // Index of the oldest sample within traceNanos of the newest one, or size for an empty
        // trace.
        val sliceStart = (0 until size).firstNotNullOfOrNull { age ->
            if (now - times[(head + age) % times.size] <= traceNanos) age else null } ?: size
        val rawTimes = LongArray(size - sliceStart) { times[(head + sliceStart + it) % times.size] }
        val rawValues = FloatArray(size - sliceStart) { values[(head + sliceStart + it) % values.size] }
        val marks = catches.filter { now - it <= traceNanos }
        return RawTrace(rawTimes, rawValues, marks.toLongArray())
    }

    /** Forget the live trace; profiles and intervals already formed are kept. */
    @Synchronized
    override fun reset() { head = 0; size = 0; sampleCount = 0; lastCatch = null; catches.clear() }

    /** Forget everything. */
    @Synchronized
    fun clear() {
        reset(); intervals.clear(); profiles.clear()
    }

    /** One stroke's worth of signal on a fixed-length axis, resampled linearly between samples. */
    private fun slice(start: Long, end: Long): FloatArray? {
        // A span starting before the oldest kept sample would be truncated, so no profile is
        // formed.
        if (size == 0 || start < times[head]) return null
        val tSlice = ArrayList<Long>(); val vSlice = ArrayList<Float>()
        for (age in 0 until size) {
            val slot = (head + age) % times.size
            if (times[slot] < start) continue
            if (times[slot] > end) break
            tSlice.add(times[slot]); vSlice.add(values[slot])
        }
        if (tSlice.size < MIN_SLICE_SAMPLES) return null
        val result = FloatArray(points)
        var index = 0
        for (i in 0 until points) {
            // Points are evenly spaced, including both catches. Example: 64 points over 1.26 s
            // fall every 20 ms.
            val target = start + ((end - start).toDouble() * i / (points - 1)).toLong()
            // index stays at most size − 2 so index + 1 is valid. With clamping, targets outside
            // the samples take the nearest end value.
            while (index < tSlice.size - 2 && tSlice[index + 1] < target) index++
            val span = tSlice[index + 1] - tSlice[index]
            val fraction = if (span == 0L) 0f
                else ((target - tSlice[index]).toDouble() / span).toFloat().coerceIn(0f, 1f)
            result[i] = vSlice[index] + (vSlice[index + 1] - vSlice[index]) * fraction
        }
        return result
    }

    private fun grow() {
        val capacity = times.size * 2
        val newTimes = LongArray(capacity); val newValues = FloatArray(capacity)
        for (age in 0 until size) {
            newTimes[age] = times[(head + age) % times.size]
            newValues[age] = values[(head + age) % values.size]
        }
        // Unrolls the ring so the oldest sample sits at index 0 of the doubled arrays.
        times = newTimes; values = newValues; head = 0
    }
}
