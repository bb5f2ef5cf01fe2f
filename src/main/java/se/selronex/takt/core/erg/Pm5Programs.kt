package se.selronex.takt.core.erg

import kotlin.math.roundToInt
import kotlin.math.roundToLong
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.workout.WorkoutStep

// Encodes the CSAFE frames that program the PM5's own workout modes: fixed
// distance, fixed time, fixed intervals, and variable intervals carrying each
// block's optional target (via the target-pace command).

/** Arm the PM5, encoding what it must do as CSAFE frames. */
object Pm5Programs {

    /** A fixed-distance piece of [meters] with splits of [splitMeters]. */
    fun fixedDistance(meters: Int, splitMeters: Int): List<ByteArray> = frames(
        listOf(workoutType(TYPE_FIXED_DISTANCE), duration(WORKOUT_DURATION, Work.Distance(meters))),
        listOf(duration(SPLIT_DURATION, Work.Distance(splitMeters)), configure(), prepareToRow()),
    )

    /**
     * A fixed-time piece of [millis] with splits of [splitMillis]. Both go out in 10 ms units with
     * the remainder dropped, so 1_234_567 ms is sent as 123_456.
     */
    fun fixedTime(millis: Long, splitMillis: Long): List<ByteArray> = frames(
        listOf(workoutType(TYPE_FIXED_TIME), duration(WORKOUT_DURATION, Work.Time(millis))),
        listOf(duration(SPLIT_DURATION, Work.Time(splitMillis)), configure(), prepareToRow()),
    )

    /** Fixed intervals of [work] with [restSeconds] rest between them. */
    fun fixedIntervals(work: Work, restSeconds: Int, count: Int): List<ByteArray> {
        // Only the work kind picks the interval type. The rest is sent whole, and no split
        // duration is sent for intervals.
        val type = if (work is Work.Time) TYPE_FIXED_TIME_INTERVAL else TYPE_FIXED_DISTANCE_INTERVAL
        return frames(
            listOf(workoutType(type), duration(WORKOUT_DURATION, work)),
            listOf(rest(restSeconds), configure(), prepareToRow()),
        )
    }

    /**
     * Variable intervals, optionally with a per-block target (sent via the target-pace
     * command, preceding that block's configure).
     */
    fun variableIntervals(blocks: List<Block>): List<ByteArray> {
        // Each block gives three command groups, and each group is framed on its own, so no frame
        // mixes two groups. The workout type goes only in block 0, after its interval number.
        val perInterval = blocks.flatMapIndexed { i, b ->
            listOf(
                listOf(
                    byteCommand(INTERVAL_COUNT, i), // 24: interval number
                    *(if (i == 0) arrayOf(workoutType(TYPE_VARIABLE_INTERVAL)) else emptyArray()),
                    byteCommand(INTERVAL_TYPE, intervalType(b.work)), // 23: distance(1)/time(0)
                ),
                listOf(duration(WORKOUT_DURATION, b.work), rest(b.restSeconds)),
                // Target pace precedes this block's configure.
                buildList {
                    // Target split in hundredths of a second, rounded, so 105.4 s becomes 10540.
                    b.targetPaceSec?.let { add(subCommand(TARGET_PACE, u32((it * CENTI).roundToLong()))) }
                    // Configure always closes the block, after any target.
                    add(configure()) // 20
                },
            )
        }
        // Prepare-to-row is sent once, in its own group, so it is always the last frame.
        return frames(*(perInterval + listOf(listOf(prepareToRow()))).toTypedArray()) // 19
    }

    /**
     * One interval block: its [work] segment, the [restSeconds] after it, and its
     * optional [targetPaceSec] target split in seconds (null = none).
     */
    data class Block(val work: Work, val restSeconds: Int, val targetPaceSec: Double? = null)

    /**
     * Build the PM5 interval blocks for [steps], limits-checked against the PM5 and
     * [MAX_BLOCKS], with the last block's rest forced to 0. Null if the PM5 can't
     * hold them.
     */
    fun workoutBlocks(steps: List<WorkoutStep>): List<Block>? {
        /**
         * Empty steps must stop here, because blocks.last() below would throw on an empty list.
         */
        if (steps.isEmpty()) return null
        /**
         * Checked before building, so a too-long rest or an unsupported spec gives null without
         * partial blocks.
         */
        if (steps.any { !supported(it.spec) || it.restSeconds > MAX_REST_SECONDS }) return null
        val blocks = steps.flatMap { step ->
            val pace = step.spec.target?.splitSec
            // An Open spec makes the whole function return null, not just this step.
            when (val spec = step.spec) {
                is PieceSpec.Distance ->
                    listOf(Block(Work.Distance(spec.meters), step.restSeconds, pace))
                is PieceSpec.Time ->
                    listOf(Block(Work.Time(spec.millis), step.restSeconds, pace))
                is PieceSpec.Intervals -> {
                    // Reps inside a step rest the rounded inner rest, so 90_500 ms becomes 91 s.
                    // The last rep takes the step's own rest between steps.
                    val rest = restSeconds(spec.restMillis)
                    (0 until spec.count).map { i ->
                        Block(spec.work, if (i == spec.count - 1) step.restSeconds else rest, pace)
                    }
                }
                is PieceSpec.Open -> return null
            }
        }
        /**
         * Counted after intervals are expanded, so three steps of 20 reps (60 blocks) are refused.
         */
        if (blocks.size > MAX_BLOCKS) return null
        /**
         * blocks is never empty here, because every supported step yields at least one block.
         */
        return blocks.dropLast(1) + blocks.last().copy(restSeconds = 0)
    }

    /** A rest in whole seconds, rounded to the nearest second. */
    fun restSeconds(restMillis: Long): Int = (restMillis / MILLIS_PER_SECOND.toDouble()).roundToInt()

    /** A sensible default split: work / 5, on a round unit. */
    fun defaultSplit(work: Work): Work = when (work) {
        is Work.Distance -> Work.Distance(
            ((work.meters / SPLIT_FIFTHS.toDouble() / 100).roundToInt() * 100).coerceAtLeast(100).coerceAtMost(work.meters),
        )
        is Work.Time -> Work.Time(
            ((work.millis / SPLIT_FIFTHS.toDouble() / 20_000L).roundToLong() * 20_000L)
                .coerceAtLeast(20_000L).coerceAtMost(work.millis),
        )
    }

    /** Whether [spec] fits the PM5's workout limits. */
    fun supported(spec: PieceSpec): Boolean = when (spec) {
        is PieceSpec.Distance -> spec.meters >= MIN_DISTANCE_M
        is PieceSpec.Time -> spec.millis >= MIN_TIME_MILLIS
        is PieceSpec.Intervals -> spec.count in 1..MAX_BLOCKS &&
            workSupported(spec.work) && restSeconds(spec.restMillis) <= MAX_REST_SECONDS
        is PieceSpec.Open -> false
    }

    /**
     * Interval work uses the same minimums as single pieces.
     */
    private fun workSupported(work: Work): Boolean = when (work) {
        is Work.Distance -> work.meters >= MIN_DISTANCE_M
        is Work.Time -> work.millis >= MIN_TIME_MILLIS
    }

    // --- framing: groups → frames of at most 20 bytes each ------------------

    private fun frames(vararg groups: List<ByteArray>): List<ByteArray> =
        groups.flatMap(::split)

    /**
     * Greedy packing. A command joins the frame while the wrapped result stays within MAX_FRAME,
     * and size is measured after wrap, so framing bytes count. A command too big on its own still
     * goes out alone.
     */
    private fun split(group: List<ByteArray>): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        var current = mutableListOf<ByteArray>()
        for (cmd in group) {
            if (current.isNotEmpty() && wrap(current + cmd).size > MAX_FRAME) {
                out += wrap(current)
                current = mutableListOf(cmd)
            } else {
                current += cmd
            }
        }
        // An empty group yields no frame.
        if (current.isNotEmpty()) out += wrap(current)
        return out
    }

    /**
     * Payload length goes in one byte, after 0x76.
     */
    private fun wrap(commands: List<ByteArray>): ByteArray {
        val payload = commands.fold(byteArrayOf()) { a, b -> a + b }
        return Csafe.frame(byteArrayOf(Csafe.SET_PM_CONFIG.toByte(), payload.size.toByte()) + payload)
    }

    // --- CSAFE commands ---------------------------------------------------

    private fun subCommand(id: Int, data: ByteArray): ByteArray = byteArrayOf(id.toByte(), data.size.toByte()) + data

    /**
     * Only the low byte of value is sent. MAX_BLOCKS keeps interval numbers below 50.
     */
    private fun byteCommand(id: Int, value: Int): ByteArray = subCommand(id, byteArrayOf(value.toByte()))

    private fun workoutType(type: Int): ByteArray = byteCommand(WORKOUT_TYPE, type)

    private fun configure(): ByteArray = byteCommand(CONFIGURE, 0x01) // CONFIGURE

    private fun prepareToRow(): ByteArray = subCommand(SCREEN_STATE, byteArrayOf(Csafe.SCREEN_WORKOUT.toByte(), Csafe.SCREEN_VALUE_PREPARE_TO_ROW.toByte()))

    /** Rest duration in whole seconds, big-endian u16. */
    private fun rest(seconds: Int): ByteArray =
        subCommand(REST_DURATION, byteArrayOf((seconds shr 8).toByte(), seconds.toByte()))

    /** A duration command: time = units of 10 ms, distance = metres. */
    private fun duration(id: Int, work: Work): ByteArray = when (work) {
        is Work.Distance -> subCommand(id, byteArrayOf(DURATION_DISTANCE.toByte()) + u32(work.meters.toLong()))
        is Work.Time -> subCommand(id, byteArrayOf(DURATION_TIME.toByte()) + u32(work.millis / MILLIS_PER_CENTI))
    }

    private fun intervalType(work: Work): Int = if (work is Work.Time) INTERVAL_TIME else INTERVAL_DISTANCE

    /**
     * Low 32 bits, big-endian, so 2000 becomes 00 00 07 D0.
     */
    private fun u32(value: Long): ByteArray = ByteArray(4) { i -> (value shr ((3 - i) * 8)).toByte() }

    const val WORKOUT_TYPE = 0x01
    const val WORKOUT_DURATION = 0x03
    const val REST_DURATION = 0x04
    const val SPLIT_DURATION = 0x05
    const val TARGET_PACE = 0x06 // csafe set-pace command: u32 cst/500m, ×100
    const val INTERVAL_TYPE = 0x17
    const val INTERVAL_COUNT = 0x18
    const val CONFIGURE = 0x14
    const val SCREEN_STATE = 0x13
    private const val TYPE_FIXED_DISTANCE = 3
    private const val TYPE_FIXED_TIME = 5
    private const val TYPE_FIXED_TIME_INTERVAL = 6
    private const val TYPE_FIXED_DISTANCE_INTERVAL = 7
    private const val TYPE_VARIABLE_INTERVAL = 8
    private const val INTERVAL_TIME = 0
    private const val INTERVAL_DISTANCE = 1
    private const val DURATION_TIME = 0x00
    private const val DURATION_DISTANCE = 0x80
    private const val CENTI = 100
    private const val MILLIS_PER_CENTI = 10L
    private const val MILLIS_PER_SECOND = 1000
    private const val SPLIT_FIFTHS = 5
    /**
     * Measured on the whole wrapped frame.
     */
    private const val MAX_FRAME = 20
    private const val MAX_BLOCKS = 50 // PM5 interval-block limit
    // Smallest work the PM5 is programmed with.
    private const val MIN_DISTANCE_M = 100
    /**
     * 20 s, the same floor defaultSplit uses for time splits.
     */
    private const val MIN_TIME_MILLIS = 20_000L
    /**
     * Largest value the big-endian u16 rest field holds. rest() would drop higher bits.
     */
    private const val MAX_REST_SECONDS = 0xFFFFL
}
