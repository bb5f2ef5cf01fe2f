package se.selronex.takt.core.erg

/**
 * Decoder for PM5 notification bodies. Multi-byte fields are little-endian and unsigned.
 *
 * There are two framings:
 * - Per-characteristic: each parser receives the full block body, starting at the block's own first field.
 * - Multiplexed: one frame is `[block id][body]`. [muxed] dispatches that framing, and some blocks
 *   use a different body layout there.
 *
 * Bodies may be shorter than the full layout; optional fields are read only when present and left
 * `null` otherwise.
 */
internal object Pm5Parser {

  /** Minimum size of the workout summary block (just the never-nullable leading fields). */
  const val SUMMARY_MIN = 13
  /** Minimum size of the status block (just the never-nullable leading fields). */
  const val STATUS_MIN = 14
  /** Minimum size of the Status1 block. */
  const val STATUS1_MIN = 7
  /** Minimum size of the Status2 block. */
  const val STATUS2_MIN = 8
  /** Minimum size of the end-of-stroke block (everything through stroke count). */
  const val STROKE_MIN = 20
  /** Minimum size of the extended end-of-stroke block. */
  const val STROKE_EXTRA_MIN = 9
  /** Minimum size of the split-and-interval block (everything through split distance). */
  const val SPLIT_MIN = 12
  /** Minimum size of the extended split/interval block. */
  const val SPLIT_EXTRA_MIN = 5

  // Multiplexed bodies of some blocks lay their fields out differently from the per-characteristic
  // ones. Offsets are from the body start.
  /** Minimum length of a multiplexed Status2 body; the field at bytes 4–5 of the per-characteristic body is absent. */
  const val STATUS2_MUXED_MIN = 6
  /** Minimum length of a multiplexed stroke body; the work-per-stroke field is absent. */
  const val STROKE_MUXED_MIN = 18

  /** Offset of the machine-type byte in a multiplexed Status1 body. */
  private const val STATUS1_MUXED_MACHINE_OFFSET = 18

  /** Offset of the machine-type byte in a per-characteristic Status1 body. */
  private const val STATUS1_MACHINE_OFFSET = 16

  /** Scale applied to centisecond time fields. */
  private const val MILLIS_PER_CENTI = 10L

  /** Reserved heart-rate value meaning "no reading" — not a real pulse of 255 bpm. */
  private const val NO_HEART_RATE = 0xFF

  // Little-endian unsigned reads; masking each byte avoids sign extension.
  private fun ByteArray.u8(i: Int): Int = this[i].toInt() and 0xFF
  /**
   * Byte i is the low byte: bytes 0x34, 0x12 give 0x1234 = 4660. Both bytes must be in range; each
   * parser's minimum-size check guarantees this for its fixed fields.
   */
  private fun ByteArray.u16(i: Int): Int = u8(i) or (u8(i + 1) shl 8)
  /**
   * The largest result is 0xFFFFFF = 16,777,215, so it fits in an Int and is never negative.
   */
  private fun ByteArray.u24(i: Int): Int = u8(i) or (u8(i + 1) shl 8) or (u8(i + 2) shl 16)
  /**
   * A reading of 255 becomes null, so callers cannot confuse "no reading" with a pulse.
   */
  private fun ByteArray.heartRate(i: Int): Int? {
    val value = u8(i)
    return if (value == NO_HEART_RATE) null else value
  }

  /** Whether a field occupying the bytes before [end] is present in a body of [this] size. */
  private fun ByteArray.has(end: Int): Boolean = size >= end
  /** Decode a field that occupies the bytes before [end] only when the body is long enough. */
  private fun <T> ByteArray.optional(end: Int, read: (ByteArray) -> T): T? = if (has(end)) read(this) else null

  /**
   * STATUS_MIN covers total distance at bytes 11–13, the last fixed field.
   */
  fun status(b: ByteArray): ErgStatus? {
    if (b.size < STATUS_MIN) return null
    // The field at bytes 14–16 is only used when the byte at 17 is present and zero.
    val mode = b.optional(18) { it.u8(17) }
    // If the body stops before byte 17, mode is null rather than 0, so the workout duration is left null.
    return ErgStatus(
      elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
      distanceM = b.u24(3).toDouble() / 10.0,
      workoutType = b.u8(6),
      intervalType = b.u8(7),
      workoutState = b.u8(8),
      rowingState = b.u8(9),
      strokeState = b.u8(10),
      totalWorkDistanceM = b.u24(11),
      workoutDurationMillis = if (mode == 0) b.u24(14) * MILLIS_PER_CENTI else null,
      dragFactor = b.optional(19) { it.u8(18) },
    )
  }

  /** Decode a per-characteristic Status1 body; the machine-type byte sits at [STATUS1_MACHINE_OFFSET]. */
  fun status1(b: ByteArray): ErgStatus1? = status1Fields(b, STATUS1_MACHINE_OFFSET)

  /** In a multiplexed Status1 body the machine-type byte sits at [STATUS1_MUXED_MACHINE_OFFSET]. */
  private fun status1Muxed(b: ByteArray): ErgStatus1? = status1Fields(b, STATUS1_MUXED_MACHINE_OFFSET)

  /**
   * Both framings share bytes 0–15; only the machine-type offset differs. A multiplexed body needs
   * 19 bytes before that field is read.
   */
  private fun status1Fields(b: ByteArray, machineTypeOffset: Int): ErgStatus1? {
    // Seven bytes reach the heart-rate byte at 6, the last fixed field.
    if (b.size < STATUS1_MIN) return null
    return ErgStatus1(
      elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
      speedMps = b.u16(3).toDouble() / 1000.0,
      strokeRate = b.u8(5),
      heartRate = b.heartRate(6), // 255 means no heart rate.
      paceSec = b.optional(9) { it.u16(7).toDouble() / 100.0 },
      avgPaceSec = b.optional(11) { it.u16(9).toDouble() / 100.0 },
      restDistanceM = b.optional(13) { it.u16(11) },
      restTimeMillis = b.optional(16) { it.u24(13) * MILLIS_PER_CENTI },
      machineType = b.optional(machineTypeOffset + 1) { it.u8(machineTypeOffset) },
    )
  }

  fun status2(b: ByteArray): ErgStatus2? {
    // Eight bytes reach the calories at bytes 6–7.
    if (b.size < STATUS2_MIN) return null
    return ErgStatus2(
      elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
      intervalCount = b.u8(3),
      avgPowerW = b.u16(4),
      calories = b.u16(6),
      splitAvgPaceSec = b.optional(10) { it.u16(8).toDouble() / 100.0 },
      splitAvgPowerW = b.optional(12) { it.u16(10) },
      splitCalories = b.optional(14) { it.u16(12) },
      lastSplitMillis = b.optional(17) { it.u24(14) * MILLIS_PER_CENTI },
      lastSplitDistanceM = b.optional(20) { it.u24(17) },
    )
  }

  /** Multiplexed Status2 body: the field at bytes 4–5 of the per-characteristic body is absent, so later fields shift back by two. */
  private fun status2Muxed(b: ByteArray): ErgStatus2? {
    // Six bytes reach the calories, which sit at bytes 4–5 in this layout.
    if (b.size < STATUS2_MUXED_MIN) return null
    return ErgStatus2(
      elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
      intervalCount = b.u8(3),
      avgPowerW = null,
      calories = b.u16(4),
      splitAvgPaceSec = b.optional(8) { it.u16(6).toDouble() / 100.0 },
      splitAvgPowerW = b.optional(10) { it.u16(8) },
      splitCalories = b.optional(12) { it.u16(10) },
      lastSplitMillis = b.optional(15) { it.u24(12) * MILLIS_PER_CENTI },
      lastSplitDistanceM = b.optional(18) { it.u24(15) },
    )
  }

  fun stroke(b: ByteArray): ErgStroke? {
    // STROKE_MIN reaches the stroke count at bytes 18–19.
    if (b.size < STROKE_MIN) return null
    return strokeFields(b, workPerStroke = b.u16(16), strokeCount = b.u16(18))
  }

  /** Multiplexed stroke frame: there is no work-per-stroke field, so it is null and offsets shift back by two. */
  fun strokeMuxed(b: ByteArray): ErgStroke? {
    // Eighteen bytes reach the stroke count, which sits at bytes 16–17 here.
    if (b.size < STROKE_MUXED_MIN) return null
    return strokeFields(b, workPerStroke = null, strokeCount = b.u16(16))
  }

  /**
   * Bytes 0–15 are identical in both stroke framings. Only the trailing work and count fields
   * move, so callers pass them in already decoded.
   */
  private fun strokeFields(b: ByteArray, workPerStroke: Int?, strokeCount: Int) = ErgStroke(
    elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
    distanceM = b.u24(3).toDouble() / 10.0,
    driveLengthM = b.u8(6).toDouble() / 100.0,
    driveMillis = b.u8(7) * MILLIS_PER_CENTI,
    recoveryMillis = b.u16(8) * MILLIS_PER_CENTI,
    strokeDistanceM = b.u16(10).toDouble() / 100.0,
    peakForce = b.u16(12).toDouble() / 10.0,
    avgForce = b.u16(14).toDouble() / 10.0,
    workPerStroke = workPerStroke,
    strokeCount = strokeCount,
  )

  fun strokeExtra(b: ByteArray): ErgStrokeExtra? {
    // Nine bytes reach the stroke count at bytes 7–8.
    if (b.size < STROKE_EXTRA_MIN) return null
    return ErgStrokeExtra(
      elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
      powerW = b.u16(3),
      calorieRate = b.u16(5),
      strokeCount = b.u16(7),
      projectedWorkTimeMillis = b.optional(12) { it.u24(9) * MILLIS_PER_CENTI },
      projectedWorkDistanceM = b.optional(15) { it.u24(12) },
    )
  }

  fun split(b: ByteArray): ErgSplit? {
    // SPLIT_MIN reaches the split distance at bytes 9–11.
    if (b.size < SPLIT_MIN) return null
    return ErgSplit(
      elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
      distanceM = b.u24(3).toDouble() / 10.0,
      splitMillis = b.u24(6) * 100L, // 0.1 s units.
      splitDistanceM = b.u24(9),
      restMillis = b.optional(14) { it.u16(12) * MILLIS_PER_CENTI },
      restDistanceM = b.optional(16) { it.u16(14) },
      intervalType = b.optional(17) { it.u8(16) },
      number = b.optional(18) { it.u8(17) },
    )
  }

  fun splitExtra(b: ByteArray): ErgSplitExtra? {
    // Five bytes reach the work heart rate at byte 4.
    if (b.size < SPLIT_EXTRA_MIN) return null
    return ErgSplitExtra(
      elapsedMillis = b.u24(0) * MILLIS_PER_CENTI,
      avgRate = b.u8(3),
      workHeartRate = b.heartRate(4),
      restHeartRate = b.optional(6) { it.heartRate(5) },
      avgPaceSec = b.optional(8) { it.u16(6).toDouble() / 10.0 },
      calories = b.optional(10) { it.u16(8) * 2 },
      speedMps = b.optional(12) { it.u16(10).toDouble() / 1000.0 },
      powerW = b.optional(14) { it.u16(12) },
      avgDrag = b.optional(15) { it.u8(14) },
      number = b.optional(16) { it.u8(15) },
    )
  }

  fun workoutSummary(b: ByteArray): ErgWorkoutSummary? {
    // Bytes 0–3 are never read; the minimum of 13 reaches the heart-rate byte at 12.
    if (b.size < SUMMARY_MIN) return null
    return ErgWorkoutSummary(
      elapsedMillis = b.u24(4) * MILLIS_PER_CENTI,
      distanceM = b.u24(7).toDouble() / 10.0,
      avgRate = b.u8(10),
      avgHeartRate = b.heartRate(12),
      dragFactor = b.optional(16) { it.u8(15) },
    )
  }

  /** Dispatch a multiplexed frame: byte 0 is the block id, the rest is that block's body. */
  fun muxed(b: ByteArray): Pm5Message? {
    // A one-byte frame yields an empty body, which every parser rejects through its minimum size.
    if (b.isEmpty()) return null
    // The parsers use offsets relative to the body. Passing the whole frame would shift every
    // field by one byte.
    val body = b.copyOfRange(1, b.size)
    // Unknown ids, including 52, yield null. Ids 49 and 54–57 reuse the per-characteristic
    // parsers, so those bodies share that layout.
    return when (b.u8(0)) {
      49 -> status(body)?.let { Pm5Message.Status(it) }
      50 -> status1Muxed(body)?.let { Pm5Message.Status1(it) }
      51 -> status2Muxed(body)?.let { Pm5Message.Status2(it) }
      53 -> strokeMuxed(body)?.let { Pm5Message.Stroke(it) }
      54 -> strokeExtra(body)?.let { Pm5Message.StrokeExtra(it) }
      55 -> split(body)?.let { Pm5Message.Split(it) }
      56 -> splitExtra(body)?.let { Pm5Message.SplitExtra(it) }
      57 -> workoutSummary(body)?.let { Pm5Message.Summary(it) }
      else -> null
    }
  }
}
