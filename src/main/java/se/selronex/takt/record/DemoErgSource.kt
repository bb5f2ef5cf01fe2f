package se.selronex.takt.record

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.math.pow
import kotlin.math.roundToInt

import se.selronex.takt.core.demo.DemoRate
import se.selronex.takt.core.demo.DemoSpeed
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra

/**
 * A virtual ergometer that fabricates live [ErgSample]s on a fixed one-second clock, with no BLE
 * hardware attached. Every lane rows the shared [DemoRate] curve, shifted by a per-lane offset
 * derived from [laneIndex].
 *
 * [baseSpm] supplies the base stroke rate when [samples] starts; [running] tells whether the lane
 * is currently rowing. The demo fabricates only motion, so [strokes], [strokeExtras] and
 * [forceCurves] are empty flows and [program] always refuses.
 */
class DemoErgSource(
  private val baseSpm: suspend () -> Int,
  private val running: Flow<Boolean>,
  private val laneIndex: Int,
  private val clock: Clock = AndroidClock,
) : ErgSource {
  // Immediately "connected".
  override val link: StateFlow<ErgLink> = MutableStateFlow(ErgLink.CONNECTED)
  // A fixed placeholder serial carrying the lane number.
  override val serial: StateFlow<String> = MutableStateFlow("DEMO-$laneIndex")
  // Demo lanes simulate a row session.
  override val kind: StateFlow<ErgKind> = MutableStateFlow(ErgKind.ROW)
  // A fabricated erg never raises a hint.
  override val hint: StateFlow<ErgHint?> = MutableStateFlow<ErgHint?>(null)

  /**
   * Emits one [ErgSample] per tick ([TICK_MILLIS]) until the collector cancels.
   *
   * The rowing state is mirrored from [running] into an [AtomicBoolean] by a child coroutine.
   * While rowing, each tick accrues distance at the curve's current rate and counts strokes,
   * carrying leftover sub-stroke time across ticks ([carryMillis]). While not rowing, a sample
   * with the current cumulative distance and strokes (and no pace/rate/watts) is emitted instead.
   *
   * Ticks follow an absolute deadline on [clock]'s monotonic [Clock.nowNanos]; if the schedule falls
   * more than [MAX_CATCH_UP_MILLIS] behind, it resyncs to now instead of bursting catch-up ticks.
   *
   * Runs on [Dispatchers.Default] via [flowOn].
   */
  override fun samples(): Flow<ErgSample> = channelFlow {
    // Read once per collection. Lane 3 with base 24 rows at 20.
    val base = baseSpm() + laneOffset()
    val rate = DemoRate(base)
    // Seeded from the first value so the first tick already has the right state; suspends until
    // running emits.
    val isRunning = AtomicBoolean(running.first())
    // Runs in the channelFlow scope and is cancelled together with the sample loop.
    launch { running.collect { isRunning.set(it) } }

    // The first sample is sent with no initial delay.
    var nextTickNanos = clock.nowNanos()
    var strokeCount = 0
    var carryMillis = 0.0
    var distanceMeters = 0.0
    // Time spent rowing, which drives the rate curve; elapsed time counts every tick.
    var rowingMillis = 0L
    var tick = 0L
    while (isActive) {
      // Read before tick is incremented, so the first sample reports 0 ms. Paused ticks still
      // advance this value.
      val elapsedMillis = tick * TICK_MILLIS
      if (isRunning.get()) {
        // The floor keeps the stroke interval at or below 6000 ms and keeps the division by
        // currentSpm away from zero.
        val currentSpm = rate.spmAt(rowingMillis).coerceAtLeast(MIN_SPM)
        val velocity = DemoSpeed.mps(currentSpm)
        distanceMeters += TICK_SECONDS * velocity
        val strokeIntervalMillis = MILLIS_PER_MINUTE / currentSpm
        carryMillis += TICK_MILLIS
        // A loop rather than an if, because above 60 spm more than one stroke falls in a tick. At
        // 24 spm the interval is 2500 ms, so the carry runs 1000, 2000, then 3000 → 500 with one
        // stroke.
        while (carryMillis >= strokeIntervalMillis) {
          carryMillis -= strokeIntervalMillis
          strokeCount += 1
        }
        // Advances only while rowing, so after a pause the rate curve resumes where it stopped.
        rowingMillis += TICK_MILLIS
        send(
          ErgSample(
            elapsedMillis = elapsedMillis,
            distanceM = distanceMeters,
            speedMps = velocity,
            paceSec = PACE_DISTANCE_M / velocity,
            strokeRate = currentSpm.roundToInt(),
            heartRate = null,
            powerW = (velocity.pow(3) * WATTS_FACTOR).roundToInt(),
            strokeCount = strokeCount,
            dragFactor = DRAG_FACTOR,
            rowing = true,
            kind = ErgKind.ROW,
          ),
        )
      } else {
        // Hold the cumulative distance and strokes flat; rate, pace and watts are absent.
        send(
          ErgSample(
            elapsedMillis = elapsedMillis,
            distanceM = distanceMeters,
            speedMps = 0.0,
            paceSec = null,
            strokeRate = null,
            heartRate = null,
            powerW = null,
            strokeCount = strokeCount,
            dragFactor = DRAG_FACTOR,
            rowing = false,
            kind = ErgKind.ROW,
          ),
        )
      }
      tick += 1
      // Absolute-deadline schedule: tick N is due at N ticks after the start on the monotonic clock.
      nextTickNanos += TICK_MILLIS * NANOS_PER_MILLI
      val delayMillis = (nextTickNanos - clock.nowNanos()) / NANOS_PER_MILLI
      // A lag of up to MAX_CATCH_UP_MILLIS skips the wait, so the next ticks run back to back
      // until the schedule catches up. Beyond that lag the deadline restarts from now and the
      // missed ticks are dropped.
      if (delayMillis > 0) delay(delayMillis) else if (delayMillis < -MAX_CATCH_UP_MILLIS) nextTickNanos = clock.nowNanos()
    }
  }.flowOn(Dispatchers.Default)
  override fun strokes(): Flow<ErgStroke> = emptyFlow()
  override fun strokeExtras(): Flow<ErgStrokeExtra> = emptyFlow()
  override fun forceCurves(): Flow<ErgForceCurve> = emptyFlow()
  // Demo lanes refuse to take a PM5 program.
  override suspend fun program(frames: List<ByteArray>): Boolean = false
  override suspend fun release() {}

  // Lane 1 sits at the base line; each later lane rows 2 spm lower than the one before.
  private fun laneOffset(): Int = if (laneIndex == 1) 0 else -(laneIndex - 1) * 2

  private companion object {
    // Floor for the fabricated stroke rate.
    const val MIN_SPM = 10.0

    // The constant cadence of the sample clock (milliseconds).
    const val TICK_MILLIS = 1000L

    /**
     * Must equal TICK_MILLIS in seconds, or distance drifts from the tick clock.
     */
    const val TICK_SECONDS = 1.0

    // Pace distance (500 m), fixed drag factor and watts factor used to present the fabricated velocity.
    const val PACE_DISTANCE_M = 500.0
    const val DRAG_FACTOR = 120
    /**
     * Watts are v³ × 2.8; at 4 m/s that is 64 × 2.8 = 179.2, rounded to 179.
     */
    const val WATTS_FACTOR = 2.8

    // Nanoseconds per millisecond — the deadline schedule ticks on the monotonic nanosecond clock.
    const val NANOS_PER_MILLI = 1_000_000L

    // A schedule lag beyond this re-syncs the deadline instead of emitting every missed tick.
    const val MAX_CATCH_UP_MILLIS = 2_000L

    const val MILLIS_PER_MINUTE = 60_000.0
  }
}
