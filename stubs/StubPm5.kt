/*
 * Stand-in (tests only): a Concept2 PM5 rowing monitor over Bluetooth LE, behind Robolectric's
 * Bluetooth shadows (see StubPeripheral). It offers the services and characteristics of Pm5Uuids,
 * answers serial and firmware reads, takes the sample-rate write, answers each CSAFE frame written
 * to the control characteristic on the control-notify one, and, while someone rows at a set stroke
 * rate and pace, sends status, stroke and force-curve data (per characteristic and multiplexed)
 * worked out from them as the clock runs.
 */
package se.selronex.takt.stubs

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import se.selronex.takt.core.erg.Pm5Uuids

class StubPm5(
    address: String = "D1:50:00:00:00:05",
    val serial: String = "430012345",
    val firmware: String = "173",
) : StubPeripheral(address, "PM5 $serial", Pm5Uuids.DISCOVERY) {

    /** Every CSAFE frame the monitor has received, in order. */
    val frames = ArrayList<ByteArray>()
    private val incoming = ByteArrayOutputStream()
    private var periodMillis = 500L
    private var rate = 0
    private var paceSec = 0.0
    private var startedAt = 0L
    private var strokes = 0
    private var rowing = false

    /** Starts rowing at [rateSpm] strokes a minute and [paceSec] seconds per 500 m. */
    fun row(rateSpm: Int, paceSec: Double) {
        rate = rateSpm
        this.paceSec = paceSec
        startedAt = SystemClock.uptimeMillis()
        strokes = 0
        rowing = true
        main.post(tick)
    }

    fun stopRowing() {
        rowing = false
    }

    override fun services() = listOf(
        service(Pm5Uuids.INFO, characteristic(Pm5Uuids.SERIAL, PROPERTY_READ, serial), characteristic(Pm5Uuids.FIRMWARE, PROPERTY_READ, firmware)),
        service(Pm5Uuids.CONTROL, characteristic(Pm5Uuids.CONTROL_WRITE, PROPERTY_WRITE), characteristic(Pm5Uuids.CONTROL_NOTIFY, PROPERTY_NOTIFY)),
        service(
            Pm5Uuids.ROWING,
            *listOf(Pm5Uuids.STATUS, Pm5Uuids.STATUS1, Pm5Uuids.STATUS2, Pm5Uuids.STROKE, Pm5Uuids.STROKE_EXTRA, Pm5Uuids.SPLIT,
                Pm5Uuids.SPLIT_EXTRA, Pm5Uuids.FORCE_CURVE, Pm5Uuids.MUX).map { characteristic(it, PROPERTY_NOTIFY) }.toTypedArray(),
            // Readable, but holds nothing until written: a read before then is never answered.
            characteristic(Pm5Uuids.SAMPLE_RATE, PROPERTY_READ or PROPERTY_WRITE),
        ),
    )

    override fun onWrite(uuid: UUID, value: ByteArray) {
        when (uuid) {
            Pm5Uuids.SAMPLE_RATE -> periodMillis = SAMPLE_PERIODS_MILLIS[value[0].toInt().coerceIn(0, 3)]
            Pm5Uuids.CONTROL_WRITE -> {
                incoming.write(value)
                if (value.last().u8 == END) {
                    val frame = incoming.toByteArray().also { incoming.reset() }
                    frames += frame
                    // Status byte: previous-frame status in bits 4-5 (0 ok, 2 bad), state in bits 0-3 (1 ready, 5 in use).
                    val status = (if (valid(frame)) 0 else 0x20) or (if (rowing) 5 else 1)
                    notify(Pm5Uuids.CONTROL_NOTIFY, bytes(START, status, status, END))
                }
            }
        }
    }

    /** Delimiters, byte stuffing and the XOR checksum of a CSAFE frame. */
    private fun valid(frame: ByteArray): Boolean {
        if (frame.first().u8 != START) return false
        val body = ArrayList<Int>()
        var i = 1
        while (i < frame.size - 1) {
            body += if (frame[i].u8 == STUFF) 0xF0 + frame[++i].u8 else frame[i].u8
            i++
        }
        return body.isNotEmpty() && body.dropLast(1).fold(0) { x, b -> x xor b } == body.last()
    }

    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (!rowing) return
            val t = SystemClock.uptimeMillis() - startedAt
            val speed = 500.0 / paceSec
            val cs = (t / 10).toInt()
            val dm = (t * speed / 100).toInt()
            // Just row with splits, no intervals, workout rowing, rower active, drag factor 120.
            send(Pm5Uuids.STATUS, 49, u24(cs) + u24(dm) + bytes(1, 255, 1, 1, 0) + u24(dm / 10) + u24(0) + bytes(0, 120))
            val pace = u16((paceSec * 100).roundToInt())
            val status1 = u24(cs) + u16((speed * 1000).roundToInt()) + bytes(rate, 255) + pace + pace + u16(0) + u24(0)
            // Machine type 0, a static rower: byte 16 per characteristic, byte 18 multiplexed.
            send(Pm5Uuids.STATUS1, 50, status1 + bytes(0), status1 + bytes(0, 0, 0))
            while (strokes < t * rate / 60_000) stroke(cs, dm, speed)
            main.postDelayed(this, periodMillis)
        }
    }

    /**
     * One stroke at the set rate and pace: power from pace (2.80 / (s/m)³), a drive a third of
     * the stroke over 1.40 m, and a half-sine force curve that does the stroke's work.
     */
    private fun stroke(cs: Int, dm: Int, speed: Double) {
        strokes++
        val seconds = 60.0 / rate
        val watts = 2.80 / (paceSec / 500).pow(3)
        val joules = watts * seconds
        val avgLbf = joules / DRIVE_M / NEWTONS_PER_LBF
        val peakLbf = avgLbf * PI / 2
        val stroke = u24(cs) + u24(dm) + bytes((DRIVE_M * 100).roundToInt(), (seconds / 3 * 100).roundToInt()) +
            u16((seconds * 2 / 3 * 100).roundToInt()) + u16((speed * seconds * 100).roundToInt()) +
            u16((peakLbf * 10).roundToInt()) + u16((avgLbf * 10).roundToInt())
        send(Pm5Uuids.STROKE, 53, stroke + u16((joules * 10).roundToInt()) + u16(strokes), stroke + u16(strokes))
        send(Pm5Uuids.STROKE_EXTRA, 54, u24(cs) + u16(watts.roundToInt()) + u16((watts * 3.4416 + 300).roundToInt()) + u16(strokes))
        val curve = List(CURVE_POINTS) { (peakLbf * sin(PI * (it + 0.5) / CURVE_POINTS)).roundToInt() }
        curve.chunked(8).forEachIndexed { index, points ->
            notify(Pm5Uuids.FORCE_CURVE, bytes(CURVE_POINTS / 8 shl 4 or points.size, index) + points.fold(ByteArray(0)) { a, p -> a + u16(p) })
        }
    }

    /** To its own characteristic and, framed with its block id, to the multiplexed one. */
    private fun send(uuid: UUID, muxId: Int, body: ByteArray, muxBody: ByteArray = body) {
        notify(uuid, body)
        notify(Pm5Uuids.MUX, bytes(muxId) + muxBody)
    }

    private companion object {
        const val START = 0xF1
        const val END = 0xF2
        const val STUFF = 0xF3
        const val DRIVE_M = 1.40
        const val NEWTONS_PER_LBF = 4.448
        const val CURVE_POINTS = 16
        val SAMPLE_PERIODS_MILLIS = longArrayOf(1000, 500, 250, 100)

        val Byte.u8 get() = toInt() and 0xFF
        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        fun u16(v: Int) = bytes(v, v shr 8)
        fun u24(v: Int) = bytes(v, v shr 8, v shr 16)
    }
}
