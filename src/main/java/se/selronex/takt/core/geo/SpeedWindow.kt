package se.selronex.takt.core.geo

/** Mean speed over the last [windowMillis] of samples. */
class SpeedWindow(val windowMillis: Long = 5_000) {

    private class Sample(val timeMillis: Long, val speedMps: Double)

    private val samples = ArrayDeque<Sample>()

    fun add(timeMillis: Long, speedMps: Double) {
        // A backwards timestamp invalidates the history; drop it so stale speed is not averaged in.
        if (samples.isNotEmpty() && timeMillis < samples.last().timeMillis) samples.clear()
        samples.addLast(Sample(timeMillis, speedMps))
    }

    fun speedMps(nowMillis: Long): Double? {
        // A sample exactly windowMillis old is kept.
        while (samples.isNotEmpty() && nowMillis - samples.first().timeMillis > windowMillis) {
            samples.removeFirst()
        }
        if (samples.isEmpty()) return null
        // Unweighted per sample: samples of 2 and 4 m/s give 3 m/s whatever their spacing.
        return samples.sumOf { it.speedMps } / samples.size
    }
}
