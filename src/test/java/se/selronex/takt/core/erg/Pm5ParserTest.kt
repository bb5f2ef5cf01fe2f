/*
 * Tests Pm5Parser and ErgSampleAssembler on hand-built notification bodies, with fields written
 * little-endian at fixed offsets. The checks cover unit scaling, the offsets that shift between
 * per-characteristic and multiplexed frames, and that short frames or unknown block ids give null.
 */
package se.selronex.takt.core.erg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Pm5ParserTest {

    /** Writes [value] little-endian over [width] bytes at [offset]. */
    private fun ByteArray.put(offset: Int, width: Int, value: Int) = apply {
        // Bytes are written lowest first, eight bits each: put(0, 3, 12_345) writes 0x39, 0x30,
        // 0x00.
        for (i in 0 until width) this[offset + i] = (value shr (8 * i)).toByte()
    }

    /**
     * A 19-byte status body; byte 7 and bytes 10 to 13 stay zero.
     */
    private fun status() = ByteArray(19)
        .put(0, 3, 12_345).put(3, 3, 5_000) // 123.45 s, 500.0 m
        .put(6, 1, 3).put(8, 1, 1).put(9, 1, 1) // programmed workout type, work state, rowing
        .put(14, 3, 6_000).put(17, 1, 0).put(18, 1, 120) // duration 60 s (time), drag 120

    /**
     * machineAt places the machine-type byte, so one helper builds bodies for both framings; the
     * array ends at that byte.
     */
    private fun status1(machineAt: Int, machine: Int) = ByteArray(machineAt + 1)
        .put(0, 3, 12_345).put(3, 2, 4_000).put(5, 1, 24).put(6, 1, 255) // 4 m/s, 24 spm, no HR
        .put(7, 2, 12_500).put(machineAt, 1, machine) // pace 125.00 s

    @Test
    fun notificationsAssembleIntoASample() {
        // Time is read in hundredths (12_345 becomes 123_450 ms), distance in tenths (5_000
        // becomes 500.0 m), and duration 6_000 becomes 60_000 ms.
        val s = Pm5Parser.status(status())!!
        assertEquals(123_450L, s.elapsedMillis)
        assertEquals(500.0, s.distanceM, 1e-9)
        assertEquals(60_000L, s.workoutDurationMillis)
        assertEquals(120, s.dragFactor)

        // The sample joins three messages: speed, pace and rate come from status1, power and
        // stroke count (41) from strokeExtra, and onStatus returns the combined sample.
        val a = ErgSampleAssembler()
        a.onStatus1(Pm5Parser.status1(status1(16, 0))!!)
        a.onStrokeExtra(Pm5Parser.strokeExtra(ByteArray(9).put(3, 2, 210).put(5, 2, 900).put(7, 2, 41))!!)
        val sample = a.onStatus(s)
        // Speed 4_000 reads as 4.0 m/s and pace 12_500 as 125.0 s, while the heart-rate byte 255
        // gives null.
        assertEquals(4.0, sample.speedMps, 1e-9)
        assertEquals(125.0, sample.paceSec!!, 1e-9)
        assertEquals(24, sample.strokeRate)
        assertNull(sample.heartRate)
        assertEquals(210, sample.powerW)
        assertEquals(41, sample.strokeCount)
        assertTrue(sample.rowing)
        assertEquals(ErgKind.ROW, sample.kind)
        assertTrue(sample.pmProgrammedWork)
    }

    @Test
    fun strokeFramesPerCharacteristicAndMultiplexed() {
        // The shared stroke body; with work per stroke and the count added at 16 and 18 it becomes
        // a 20-byte frame.
        val body = ByteArray(20).put(0, 3, 1_000).put(3, 3, 105).put(6, 1, 140).put(7, 1, 80)
            .put(8, 2, 150).put(10, 2, 1_050).put(12, 2, 3_500).put(14, 2, 2_000)
        val s = Pm5Parser.stroke(body.copyOf().put(16, 2, 600).put(18, 2, 37))!!
        // Time 1_000 becomes 10_000 ms, drive byte 80 becomes 800 ms and recovery 150 becomes
        // 1_500 ms. Distance 105 and stroke distance 1_050 both read as 10.5 m, drive length 140
        // as 1.4 m, and peak force 3_500 as 350.0.
        assertEquals(listOf(10_000L, 800L, 1_500L), listOf(s.elapsedMillis, s.driveMillis, s.recoveryMillis))
        assertEquals(10.5, s.distanceM, 1e-9)
        assertEquals(1.4, s.driveLengthM, 1e-9)
        assertEquals(10.5, s.strokeDistanceM, 1e-9)
        assertEquals(350.0, s.peakForce, 1e-9)
        assertEquals(600, s.workPerStroke)
        assertEquals(37, s.strokeCount)

        // In the multiplexed frame byte 0 is the block id and the body has no work-per-stroke.
        val muxed = Pm5Parser.muxed(byteArrayOf(0x35) + body.copyOf(18).put(16, 2, 37))
        val m = (muxed as Pm5Message.Stroke).value
        // The multiplexed body drops work per stroke and moves the count from offset 18 to 16;
        // every other field must match the plain frame.
        assertEquals(s.copy(workPerStroke = null), m)
    }

    @Test
    fun machineTypeOffsetDiffersByFraming() {
        // The machine type sits at offset 16 in a status1 frame but at 18 in the multiplexed body
        // that follows the block id.
        assertEquals(192, Pm5Parser.status1(status1(16, 192))!!.machineType)
        val muxed = Pm5Parser.muxed(byteArrayOf(0x32) + status1(18, 143)) as Pm5Message.Status1
        assertEquals(ErgKind.SKI, ErgKind.of(muxed.value.machineType))
        assertEquals(24, muxed.value.strokeRate)
    }

    @Test
    fun shortOrUnknownFramesAreDropped() {
        // A 13-byte status, a 19-byte stroke, a 17-byte multiplexed stroke body, block id 52 and
        // an empty frame all give null.
        assertNull(Pm5Parser.status(ByteArray(13)))
        assertNull(Pm5Parser.stroke(ByteArray(19)))
        assertNull(Pm5Parser.muxed(byteArrayOf(0x35) + ByteArray(17)))
        assertNull(Pm5Parser.muxed(byteArrayOf(52) + ByteArray(20)))
        assertNull(Pm5Parser.muxed(ByteArray(0)))
        // A status body that stops before the duration-type byte leaves the duration unknown.
        assertNull(Pm5Parser.status(status().copyOf(17))!!.workoutDurationMillis)
    }
}
