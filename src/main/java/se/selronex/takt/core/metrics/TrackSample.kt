package se.selronex.takt.core.metrics

/**
 * One recorded track sample: its time in millis, the speed in m/s and the heart rate, each of the
 * latter null when not available.
 */
data class TrackSample(val timeMillis: Long, val speedMps: Double?, val heartRate: Int?)
