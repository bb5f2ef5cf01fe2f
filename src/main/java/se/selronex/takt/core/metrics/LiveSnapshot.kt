package se.selronex.takt.core.metrics

// UI-facing readout of the live metrics at one moment. Nullable values are not available yet
// (not enough data to compute them).
data class LiveSnapshot(
    val rateSpm: Int?,
    val splitSec: Double?,
    val speedMps: Double?,
    val distanceM: Double,
    val elapsedMillis: Long,
    val strokes: Int,
    val distancePerStrokeM: Double?,
    val heartRate: Int?,
    val avgRateSpm: Double?,
    val avgSplitSec: Double?,
    val wallMillis: Long = 0L,
    val projectedMillis: Long? = null,
    val powerW: Int? = null,
    val dragFactor: Int? = null,
    // The distance the split fields (splitSec, avgSplitSec) are expressed over. Defaults to 500.
    val paceDistanceM: Double = 500.0,
)
