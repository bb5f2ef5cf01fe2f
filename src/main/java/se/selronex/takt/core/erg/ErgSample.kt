package se.selronex.takt.core.erg

/**
 * Combined live sample from a rower — reassembled from the various status pages
 * ([ErgStatus1]/[ErgStatus2]/[ErgStrokeExtra]) and distance ([ErgStatus]). A field is
 * null when that page has not arrived yet.
 */
data class ErgSample(
    val elapsedMillis: Long,
    val distanceM: Double,
    val speedMps: Double,
    val paceSec: Double?,
    val strokeRate: Int?,
    val heartRate: Int?,
    val powerW: Int?,
    val strokeCount: Int?,
    val dragFactor: Int?,
    val rowing: Boolean,
    /** The kind of machine these numbers came from. */
    val kind: ErgKind = ErgKind.UNKNOWN,

    // PM workout status.
    /** PM workout state (e.g. 0 wait to begin, 11 terminated). */
    val workoutState: Int? = null,
    /** PM workout type (0/1 just-row …) — distinguishes just-row from a programmed workout. */
    val workoutType: Int? = null,
) {
    /**
     * The PM-programmed-workout distance this tick contributes, or **0** while
     * the workout is not a running programmed session.
     */
    val pmWorkDistanceM: Double
        get() = if (workoutState in PM_WORK_STATES && workoutType !in PM_JUST_ROW_TYPES) distanceM else 0.0

    /**
     * True when this tick carries a running PM-programmed workout (a work state) that is not
     * "just row" (type 0/1). A null workoutState gives false.
     */
    val pmProgrammedWork: Boolean
        get() = workoutState in PM_WORK_STATES && workoutType !in PM_JUST_ROW_TYPES

    // Coarse flags derived from the PM workout state.
    val pmWaitingOrEnded get() = workoutState == PM_WAIT_TO_BEGIN || pmWorkoutEnded
    /**
     * True from the first tick in a work state. pmWorkDistanceM is positive only in a work state,
     * so a null or non-work state gives false.
     */
    val pmLeftWaitToBegin get() = workoutState in PM_WORK_STATES || pmWorkDistanceM > 0.0
    /**
     * States 10..13 end the workout, but only 10..12 end the session (see pmEndsSession), so state
     * 13 ends the workout without ending the session.
     */
    val pmWorkoutEnded get() = workoutState in PM_END_STATES
    val pmEndsSession get() = workoutState in PM_SESSION_END_STATES
    /**
     * Together these cover states 1..9; a null state gives false.
     */
    val pmResumesWork get() = workoutState == PM_WORKOUT_ROW || workoutState in PM_REST_AND_INTERVAL_STATES
    /** True when the PM reports the terminate state. */
    val pmTerminated get() = workoutState == PM_TERMINATE

    private companion object {
        // PM workout state identifiers.
        const val PM_WAIT_TO_BEGIN = 0
        const val PM_WORKOUT_ROW = 1
        const val PM_TERMINATE = 11
        val PM_WORK_STATES = setOf(1, 4, 5, 8, 9)
        val PM_END_STATES = 10..13
        val PM_SESSION_END_STATES = 10..12
        /**
         * A null workoutType is not in this set, so a work state with an unknown type still counts
         * as programmed work.
         */
        val PM_JUST_ROW_TYPES = setOf(0, 1)               // "just row" workout types, excluded
        val PM_REST_AND_INTERVAL_STATES = 2..9
    }
}
