package se.selronex.takt.ui.piece

import kotlin.math.roundToInt
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.piece.Target
import se.selronex.takt.core.piece.Work
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep

/**
 * Working copy of the setup form. Nullable fields are incomplete or invalid inputs held
 * during editing.
 *
 * [targetSplitSeconds] and [targetRateText] are the optional goal controls. A split that
 * could not be parsed sets [targetSplitMalformed], which makes the goal invalid. A blank
 * [targetRateText] means no rate goal.
 */
data class SetupState(
    val tab: Tab = Tab.DISTANCE,
    val distanceMeters: Int? = 2000,
    val timeSeconds: Int? = 1200,
    val intervalCount: Int? = 6,
    val intervalWorkIsDistance: Boolean = true,
    val intervalWorkMeters: Int? = 500,
    val intervalWorkSeconds: Int? = 120,
    val intervalRestSeconds: Int? = 120,
    val startMode: Start = Start.FIRST_STROKE,
    val lastPieceSpec: PieceSpec? = null,
    val lastWorkout: Workout? = null,
    val targetSplitSeconds: Int? = null,
    /** Set when the split input could not be parsed; blocks arming. */
    val targetSplitMalformed: Boolean = false,
    /** Raw rate text: blank clears the rate goal, non-numeric or out-of-range text is invalid. */
    val targetRateText: String = "",
    val metronomeMode: MetronomeMode = MetronomeMode.OFF,
) {
    /**
     * The piece described by the visible tab's input, or null when the input or the goal is
     * invalid. Repeat returns the stored spec unchanged.
     */
    fun spec(): PieceSpec? {
        // Repeat skips the goal check, so invalid goal inputs on the form never block it; the
        // stored spec keeps its own target.
        if (tab == Tab.REPEAT) return lastPieceSpec
        // Checked first because target() does no range check and would otherwise carry an
        // out-of-range split or rate.
        if (!targetValid()) return null
        val target = target()
        return when (tab) {
            Tab.DISTANCE -> distanceMeters
                ?.takeIf { it in DISTANCE_RANGE }
                ?.let { PieceSpec.Distance(it, target) }
            Tab.TIME -> timeSeconds
                ?.takeIf { it in TIME_SECONDS_RANGE }
                ?.let { PieceSpec.Time(it * MILLIS_PER_SECOND, target) }
            Tab.INTERVALS -> intervalsSpec(target)
            Tab.OPEN -> PieceSpec.Open(target)
            // Already returned above; kept so the when stays exhaustive.
            Tab.REPEAT -> lastPieceSpec
        }
    }

    /** The goal the setup form describes, or null when neither split nor rate is set. */
    fun target(): Target? {
        val splitSec = targetSplitSeconds?.toDouble()
        // Non-numeric text yields null here, so it sets no rate goal; targetValid() is what
        // rejects it.
        val rate = targetRateText.toIntOrNull()
        return if (splitSec != null || rate != null) Target(splitSec, rate) else null
    }

    /** True when the split is well-formed and in range and the rate is blank or in range. */
    fun targetValid(): Boolean = !targetSplitMalformed &&
        (targetSplitSeconds == null || targetSplitSeconds in SPLIT_SECONDS_RANGE) &&
        (targetRateText.isBlank() || targetRateText.toIntOrNull() in TARGET_RATE_RANGE)

    /** The target rate that arming would carry, or null when there is none or the goal is invalid. */
    fun targetRate(): Int? = when (tab) {
        // Repeat takes the rate from the stored spec and ignores the form's rate text.
        Tab.REPEAT -> lastPieceSpec?.target?.rateSpm
        else -> if (targetValid()) target()?.rateSpm else null
    }

    /** Open pieces always start NOW; other pieces use [startMode]. */
    fun startFor(spec: PieceSpec): Start =
        if (spec is PieceSpec.Open) Start.NOW else startMode

    /**
     * On Repeat with no stored spec this is false.
     */
    fun canArm(): Boolean = spec() != null

    companion object {
        private const val MILLIS_PER_SECOND = 1_000L

        val DISTANCE_RANGE = 100..50000
        /**
         * 5999 seconds is 99:59.
         */
        val TIME_SECONDS_RANGE = 10..5999
        val SPLIT_SECONDS_RANGE = 60..240
        val INTERVAL_COUNT_RANGE = 1..20
        val REST_SECONDS_RANGE = 5..5999
        val TARGET_RATE_RANGE = 10..60

        /**
         * Values from the step are not range-checked here, so an out-of-range step gives a state
         * whose spec() is null.
         */
        fun from(step: WorkoutStep): SetupState {
            val spec = step.spec
            val startMode = step.start
            val goal = spec.target
            // The split is rounded to whole seconds, e.g. 105.6 becomes 106. A missing rate
            // becomes blank text, which means no rate goal. Fields for other tabs keep their
            // defaults.
            val base = SetupState(
                startMode = startMode,
                targetSplitSeconds = goal?.splitSec?.roundToInt(),
                targetRateText = goal?.rateSpm?.toString().orEmpty(),
                metronomeMode = step.metronome,
            )
            return when (spec) {
                is PieceSpec.Distance -> base.copy(
                    tab = Tab.DISTANCE,
                    distanceMeters = spec.meters,
                )
                is PieceSpec.Time -> base.copy(
                    tab = Tab.TIME,
                    timeSeconds = (spec.millis / MILLIS_PER_SECOND).toInt(),
                )
                is PieceSpec.Open -> base.copy(tab = Tab.OPEN)
                is PieceSpec.Intervals -> intervals(base, spec)
            }
        }

        private fun intervals(base: SetupState, spec: PieceSpec.Intervals): SetupState {
            // Millis are truncated to whole seconds, e.g. 120_500 becomes 120.
            val restSeconds = (spec.restMillis / MILLIS_PER_SECOND).toInt()
            return when (val work = spec.work) {
                is Work.Distance -> base.copy(
                    tab = Tab.INTERVALS,
                    intervalCount = spec.count,
                    intervalWorkIsDistance = true,
                    intervalWorkMeters = work.meters,
                    intervalRestSeconds = restSeconds,
                )
                is Work.Time -> base.copy(
                    tab = Tab.INTERVALS,
                    intervalCount = spec.count,
                    intervalWorkIsDistance = false,
                    intervalWorkSeconds = (work.millis / MILLIS_PER_SECOND).toInt(),
                    intervalRestSeconds = restSeconds,
                )
            }
        }
    }

    /** Builds the intervals piece, or null when count, rest or work is missing or out of range. */
    private fun intervalsSpec(target: Target?): PieceSpec? {
        val count = intervalCount?.takeIf { it in INTERVAL_COUNT_RANGE } ?: return null
        val rest = intervalRestSeconds?.takeIf { it in REST_SECONDS_RANGE } ?: return null
        // Only the selected work kind is validated; the other work field is ignored.
        val work = if (intervalWorkIsDistance) {
            intervalWorkMeters?.takeIf { it in DISTANCE_RANGE }?.let { Work.Distance(it) }
        } else {
            intervalWorkSeconds?.takeIf { it in TIME_SECONDS_RANGE }
                ?.let { Work.Time(it * MILLIS_PER_SECOND) }
        } ?: return null
        // Rest is stored in millis, e.g. 120 s becomes 120_000.
        return PieceSpec.Intervals(count, work, rest * MILLIS_PER_SECOND, target)
    }
}
