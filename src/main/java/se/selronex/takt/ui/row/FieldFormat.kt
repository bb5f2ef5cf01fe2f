package se.selronex.takt.ui.row

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.geo.Split
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.Grouping
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.RemainingField
import se.selronex.takt.core.metrics.RemainingValue
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.core.piece.Remaining
import se.selronex.takt.record.RecorderState

/**
 * Maps a [Field] to its live value string and its label. Pure functions; labels are
 * language-neutral.
 */
object FieldFormat {

    private const val NO_VALUE = "--"
    /**
     * Meters per second times 3.6 gives km/h, e.g. 4.5 m/s shows "16.2" under KMH.
     */
    private const val KMH_PER_MPS = 3.6
    private const val KM_THRESHOLD_M = 10000.0
    private val CLOCK_FORMAT = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

    fun value(
        field: Field,
        snapshot: LiveSnapshot?,
        unit: SpeedUnit,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = when (field) {
        Field.RATE -> snapshot?.rateSpm?.toString() ?: NO_VALUE
        Field.SPLIT -> Split.format(snapshot?.splitSec)
        Field.SPEED -> snapshot?.speedMps?.let { speed(it, unit) } ?: NO_VALUE
        // With no snapshot, distance, time and strokes show zeros ("0", "00:00", "0") rather than
        // the no-value dashes.
        Field.DISTANCE -> distance(snapshot?.distanceM ?: 0.0)
        Field.TIME -> clock(snapshot?.elapsedMillis ?: 0L, padMinutes = true)
        Field.STROKES -> (snapshot?.strokes ?: 0).toString()
        Field.DISTANCE_PER_STROKE -> snapshot?.distancePerStrokeM?.let { decimal(it) } ?: NO_VALUE
        Field.HEART_RATE -> snapshot?.heartRate?.toString() ?: NO_VALUE
        Field.AVG_RATE -> snapshot?.avgRateSpm?.let { decimal(it) } ?: NO_VALUE
        Field.AVG_SPLIT -> Split.format(snapshot?.avgSplitSec)
        Field.PROJECTED -> snapshot?.projectedMillis?.let { clock(it, padMinutes = false) } ?: NO_VALUE
        // Time-of-day from the stored wall-clock read; 0 means none was stored.
        Field.CLOCK -> snapshot?.wallMillis?.takeIf { it != 0L }?.let { wallClock(it, zone) } ?: NO_VALUE
        // REMAINING needs the recorder state — handled by the recording-aware overload below;
        // this snapshot-only route shows no figure.
        Field.REMAINING -> NO_VALUE
        Field.POWER -> snapshot?.powerW?.toString() ?: NO_VALUE
        Field.DRAG -> snapshot?.dragFactor?.toString() ?: NO_VALUE
    }

    /**
     * The recording-aware overload: REMAINING is resolved via [remainingValue] at [nowMillis], STROKES
     * on an erg session uses the erg's own stroke count when present, and every other field delegates
     * to the snapshot [value] overload above.
     */
    fun value(field: Field, state: RecorderState, unit: SpeedUnit, nowMillis: Long): String =
        when {
            field == Field.REMAINING -> remainingValue(state, nowMillis).text
            // Erg stroke count wins only on an erg session with a non-null count; otherwise the
            // snapshot's strokes are shown.
            field == Field.STROKES &&
                state.source == SessionSource.ERG && state.ergStrokeCount != null ->
                state.ergStrokeCount.toString()
            else -> value(field, state.snapshot, unit)
        }

    /**
     * The remaining readout for the recording. Delegates wholly to [RemainingField.of].
     */
    fun remainingValue(state: RecorderState, nowMillis: Long): RemainingValue =
        RemainingField.of(state.piece, state.pieceSpec, state.remaining, state.workoutRestEndsAt, nowMillis)

    /**
     * Bike reading: RPM and /1000m splits instead of the rate and /500m labels. Other fields keep
     * their label.
     */
    fun label(field: Field, unit: SpeedUnit, bike: Boolean): String {
        if (!bike) return label(field, unit)
        return when (field) {
            Field.RATE -> "RPM"
            Field.SPLIT -> "/1000m"
            Field.AVG_SPLIT -> "AVG /1000m"
            else -> label(field, unit)
        }
    }

    fun label(field: Field, unit: SpeedUnit): String = when (field) {
        Field.RATE -> "RATE"
        Field.SPLIT -> "/500m"
        Field.SPEED -> if (unit == SpeedUnit.KMH) "KM/H" else "M/S"
        Field.DISTANCE -> "DIST"
        Field.TIME -> "TIME"
        Field.STROKES -> "STROKES"
        Field.DISTANCE_PER_STROKE -> "M/STROKE"
        Field.HEART_RATE -> "BPM"
        Field.AVG_RATE -> "AVG RATE"
        Field.AVG_SPLIT -> "AVG /500m"
        Field.PROJECTED -> "PROJ"
        Field.CLOCK -> "CLOCK"
        Field.REMAINING -> "LEFT"
        Field.POWER -> "WATTS"
        Field.DRAG -> "DRAG"
    }

    /**
     * A static remaining count: the meters left when set, otherwise the time left; null when
     * neither is known.
     */
    fun remaining(remaining: Remaining?): String? = remaining?.meters?.let { Grouping.thousands(it) }
        ?: remaining?.millis?.let { clock(it, padMinutes = false) }

    /** Human distance, short: meters get an " m" suffix, km values carry their own unit. */
    fun formatDistance(meters: Double): String {
        val s = distance(meters)
        // From 10000 m the distance string already ends in " km", so no suffix is added.
        return if (meters >= KM_THRESHOLD_M) s else "$s m"
    }

    /** Human duration, e.g. "10:00". */
    fun formatTime(millis: Long): String = clock(millis, padMinutes = false)

    /** Stroke rate with one decimal, e.g. "20.0". */
    fun formatRate(spm: Double?): String = spm?.let { decimal(it) } ?: NO_VALUE

    fun formatSplit(seconds: Double?): String = Split.format(seconds)

    /** Device wall-clock time of day, static from the stored `wallMillis` — e.g. "14:35". */
    private fun wallClock(millis: Long, zone: ZoneId): String =
        CLOCK_FORMAT.format(Instant.ofEpochMilli(millis).atZone(zone))

    private fun speed(mps: Double, unit: SpeedUnit): String =
        decimal(if (unit == SpeedUnit.KMH) mps * KMH_PER_MPS else mps)

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the device locale, e.g. 4.25 gives "4.3".
     */
    private fun decimal(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    /** Below 10000 m the truncated, thousands-grouped meter total; from 10000 m on, km with two
     *  decimals, floored to the 10 m so it never rounds up. */
    private fun distance(meters: Double): String = if (meters >= KM_THRESHOLD_M) {
        // Flooring to the 10 m never rounds up, e.g. 12349 m gives floor(1234.9) / 100 = 12.34,
        // not 12.35.
        val km = floor(meters / 10.0) / 100.0
        String.format(Locale.ROOT, "%.2f km", km)
    } else {
        // toInt truncates, so 999.9 m shows as 999.
        Grouping.thousands(meters.toInt())
    }

    private fun clock(millis: Long, padMinutes: Boolean): String {
        // Negative input clamps to zero; e.g. 3725000 ms gives h=1, m=2, s=5, shown "1:02:05".
        val totalSec = millis.coerceAtLeast(0L) / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return when {
            h > 0 -> String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
            // Padding only applies under an hour: 65000 ms shows "01:05" padded, "1:05" otherwise.
            padMinutes -> String.format(Locale.ROOT, "%02d:%02d", m, s)
            else -> String.format(Locale.ROOT, "%d:%02d", m, s)
        }
    }
}
