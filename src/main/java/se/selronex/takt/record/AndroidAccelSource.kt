package se.selronex.takt.record

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import se.selronex.takt.core.stroke.AccelSample

/**
 * The phone's raw accelerometer (gravity included, as the stroke detector's gravity filter
 * expects) at about 50 Hz.
 */
class AndroidAccelSource(context: Context) : AccelSource {
    private val sensors = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    override fun samples(): Flow<AccelSample> = sensorSamples(sensors, Sensor.TYPE_ACCELEROMETER)
}

/** Three-axis samples of one sensor type, stamped with the event's own time; fails when the phone lacks it. */
internal fun sensorSamples(sensors: SensorManager, type: Int): Flow<AccelSample> =
    callbackFlow {
        val sensor = sensors.getDefaultSensor(type) ?: throw IllegalStateException("No sensor of type $type")
        val listener =
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    trySend(AccelSample(event.timestamp, event.values[0], event.values[1], event.values[2]))
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
            }
        sensors.registerListener(listener, sensor, SAMPLING_PERIOD_MICROS)
        awaitClose { sensors.unregisterListener(listener) }
    }

/** 20 ms between samples: about 50 Hz. */
private const val SAMPLING_PERIOD_MICROS = 20_000
