package se.selronex.takt.core.metrics

/**
 * One stroke sample: its time in millis, the rate in strokes per minute and the power in watts,
 * each of the latter null when not available.
 */
data class StrokeSample(
    val timeMillis: Long,
    val rateSpm: Int?,
    val powerW: Int? = null,
)
