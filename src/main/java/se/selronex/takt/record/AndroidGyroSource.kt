package se.selronex.takt.record

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.flow.Flow
import se.selronex.takt.core.stroke.AccelSample
import se.selronex.takt.diag.GyroSource

/** The phone's gyroscope (rad/s about x, y, z) at about 50 Hz, for the diagnostic trace. */
class AndroidGyroSource(context: Context) : GyroSource {
    private val sensors = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    override fun samples(): Flow<AccelSample> = sensorSamples(sensors, Sensor.TYPE_GYROSCOPE)
}
