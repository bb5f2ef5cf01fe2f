package se.selronex.takt.diag

import kotlinx.coroutines.flow.Flow
import se.selronex.takt.core.stroke.AccelSample

/**
 * How the phone turns, for the trace: three-axis rates in rad/s carried in the same sample shape
 * as the accelerometer's.
 */
interface GyroSource {
    fun samples(): Flow<AccelSample>
}
