package se.selronex.takt.core.erg

/**
 * Caches the latest value of each status page and emits an [ErgSample] each time a
 * [ErgStatus] page (which carries the elapsed/distance baseline) arrives.
 */
class ErgSampleAssembler {
    /**
     * Each page stays cached until the next page of its kind replaces it. Nothing clears it, so
     * later samples reuse the last value.
     */
    private var status1: ErgStatus1? = null
    private var status2: ErgStatus2? = null
    private var strokeExtra: ErgStrokeExtra? = null

    fun onStatus1(s: ErgStatus1) { status1 = s }
    fun onStatus2(s: ErgStatus2) { status2 = s }
    fun onStrokeExtra(e: ErgStrokeExtra) { strokeExtra = e }

    /** Emit a sample once the base [ErgStatus] (elapsed + distance) is known. */
    fun onStatus(s: ErgStatus): ErgSample = ErgSample(
        elapsedMillis = s.elapsedMillis,
        distanceM = s.distanceM,
        speedMps = status1?.speedMps ?: 0.0,
        paceSec = status1?.paceSec,
        strokeRate = status1?.strokeRate,
        heartRate = status1?.heartRate?.takeUnless { it == NO_HEART_RATE },
        powerW = strokeExtra?.powerW,
        strokeCount = strokeExtra?.strokeCount,
        dragFactor = s.dragFactor,
        rowing = s.rowingState == ROWING_ACTIVE,
        kind = ErgKind.of(status1?.machineType),
        workoutState = s.workoutState,
        workoutType = s.workoutType,
    )

    private companion object {
        // A heart rate of 255 means no reading and becomes null in the sample.
        const val NO_HEART_RATE = 255
        const val ROWING_ACTIVE = 1
    }
}
