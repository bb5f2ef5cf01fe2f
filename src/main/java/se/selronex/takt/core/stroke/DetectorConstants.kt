/*
 * Holds shared tuning values for stroke detection. AxisEstimator reads the axis ring, sample,
 * variance and iteration settings, and StartGate reads the start reference, floor and factor
 * settings.
 */
package se.selronex.takt.core.stroke

// Tuning constants for stroke detection.
object DetectorConstants {
    const val LOW_PASS_HZ = 5f
    /**
     * Fifty samples per second, so each nominal step is 0.02 s.
     */
    const val NOMINAL_DT_SECONDS = 1f / 50f
    const val MAX_DT_SECONDS = 0.25f
    const val GRAVITY_TIME_CONSTANT_SECONDS = 1f
    const val AXIS_WINDOW_NANOS = 10_000_000_000L
    const val AXIS_RING_CAPACITY = 2_048
    const val AXIS_POWER_ITERATIONS = 4
    const val AXIS_INITIAL_POWER_ITERATIONS = 50
    /**
     * AxisEstimator returns no axis with fewer than 25 samples, or when the covariance trace is
     * below MIN_VARIANCE.
     */
    const val AXIS_MIN_SAMPLES = 25
    const val MIN_VARIANCE = 1e-6
    const val LOCK_CANDIDATES = 3
    const val RELOCK_SILENCE_NANOS = 6_000_000_000L
    const val RELOCK_ENERGY_FACTOR = 2f
    const val MIN_TROUGH_WIDTH_NANOS = 60_000_000L
    const val TROUGH_CAPACITY_SAMPLES = 512
    const val AMPLITUDE_FLOOR_MPS2 = 0.6f
    const val ENVELOPE_DECAY_PER_SEC = 0.3f
    const val MEAN_TAU_SECONDS = 3f
    const val THRESHOLD_FRACTION = 0.45f
    const val STROKE_THRESHOLD_FRACTION = 0.6f
    const val STROKE_ENVELOPE_DECAY_PER_SEC = 1f
    const val STROKE_HOLD_INTERVALS = 1.25f
    const val REFRACTORY_NANOS = 900_000_000L
    const val CANDIDATE_MAX_AGE_NANOS = 4_000_000_000L
    const val START_REFERENCE_STROKES = 10
    const val START_REFERENCE_MIN = 3
    /**
     * Before three strokes are recorded, StartGate needs 2 × 0.6 = 1.2 m/s². After that it needs
     * 0.8 × the median of up to ten recent amplitudes.
     */
    const val START_FLOOR_FACTOR = 2f
    const val START_REFERENCE_FACTOR = 0.8f
    const val WARMUP_NANOS = 1_000_000_000L
    const val MAX_INTERVAL_NANOS = 6_000_000_000L
    const val CENTROID_FRACTION = 0.7f
    const val REBOUND_FRACTION = 0.6f
}
