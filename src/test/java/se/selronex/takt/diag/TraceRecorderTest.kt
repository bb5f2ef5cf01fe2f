/*
 * Runs TraceRecorder against Robolectric's sensor and location shadows and checks the CSV it
 * writes. The recorder pulls from accelerometer, gyroscope and location sources between start and
 * stop. One accelerometer event and one GPS fix are injected, and the looper is drained so
 * callbacks arrive. The test then reads the file returned by stop and checks the note header, the
 * column header, a row per source type and the error line for the absent gyroscope.
 */
package se.selronex.takt.diag

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import se.selronex.takt.record.AndroidAccelSource
import se.selronex.takt.record.AndroidGyroSource
import se.selronex.takt.record.AndroidLocationSource

/**
 * Robolectric provides the SensorManager and LocationManager shadows used to inject events.
 */
@RunWith(RobolectricTestRunner::class)
class TraceRecorderTest {
    /** The phone here has an accelerometer and GPS but no gyroscope: that stream ends in an error line. */
    @Test
    fun writesCsvFromSensorEventsAndFixes() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sensors = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Only an accelerometer is registered, so the gyroscope source has no sensor to find.
        shadowOf(sensors).addSensor(accel)
        // Location updates need the fine location permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val recorder =
            TraceRecorder(app, AndroidAccelSource(app), AndroidGyroSource(app), AndroidLocationSource(app), Dispatchers.Unconfined)

        recorder.start("harbour\nrun")
        // The event's timestamp is 123 ns, and that value lands as-is in the timeNanos column.
        val event = SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0.5f, -0.25f, 9.81f)).setTimestamp(123L).build()
        shadowOf(sensors).sendSensorEventToListeners(event)
        shadowOf(locations).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 59.3
                longitude = 18.07
                speed = 3.5f
                accuracy = 4f
                time = 1_000L
            },
        )
        // The simulated location is delivered through the main looper, so it must be drained
        // before stopping.
        shadowOf(Looper.getMainLooper()).idle()
        val lines = recorder.stop().readLines()

        assertEquals("# note: harbour run", lines[0])
        assertEquals("type,timeNanos,a,b,c,d", lines[2])
        // Accelerometer values get four decimals, and the fourth value column stays empty for acc
        // rows.
        assertTrue(lines.toString(), "acc,123,0.5000,-0.2500,9.8100," in lines)
        // GPS rows give latitude and longitude to seven decimals, speed to two and accuracy to
        // one.
        assertTrue(lines.toString(), lines.any { it.startsWith("gps,") && it.endsWith(",59.3000000,18.0700000,3.50,4.0") })
        // The missing sensor is recorded as an error comment line instead of stopping the trace.
        assertTrue(lines.toString(), "# error: IllegalStateException: No sensor of type ${Sensor.TYPE_GYROSCOPE}" in lines)
        // After stop the recorder is no longer recording, and its list of traces includes at least
        // one file.
        assertTrue(!recorder.recording.value && recorder.list().isNotEmpty())
    }
}
