/*
 * Checks the Bluetooth sensor layer against installed stubs under Robolectric. The scanner must
 * report both the PM5 and the heart-rate strap with their address, name and kind.
 * BleHeartRateSource must connect to the strap named by its address flow and emit its rate.
 */
package se.selronex.takt.hr

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.selronex.takt.settings.SensorKind
import se.selronex.takt.stubs.StubHeartRateStrap
import se.selronex.takt.stubs.StubPm5

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After fun tearDown() = scope.cancel()

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun `the scanner finds the PM5 and the strap with their kinds`() {
        val pm5 = StubPm5().also { it.install(context) }
        val strap = StubHeartRateStrap().also { it.install(context) }
        val found = ArrayList<ScannedDevice>()
        // The results are compared as a set, so their order and any repeated sighting of a device
        // do not matter.
        scope.launch { SensorScanner(context).scan().collect { found += it } }
        pass(1)
        assertEquals(
            setOf(ScannedDevice(pm5.address, pm5.name, SensorKind.ERG), ScannedDevice(strap.address, strap.name, SensorKind.HEART_RATE)),
            found.toSet(),
        )
    }

    @Test
    fun `the strap's heart rate is reported, in either width`() {
        val strap = StubHeartRateStrap(bpm = 152).also { it.install(context) }
        // The address to connect to arrives as a flow; here it holds only the strap's address.
        val source = BleHeartRateSource(context, flowOf(strap.address))
        val rates = ArrayList<Int>()
        scope.launch { source.bpm().collect { rates += it } }
        pass(3)
        // After three seconds the source must report itself connected.
        assertTrue(source.connected.value)
        assertEquals(listOf(152, 152, 152), rates.take(3))
        // A flags byte of 1 selects the 16-bit value of the Bluetooth heart-rate measurement, read
        // low byte first: 0x2C + 1 × 256 = 300, beyond what one byte holds.
        assertEquals(300, HeartRateMeasurement.parse(byteArrayOf(1, 0x2C, 1)))
    }
}
