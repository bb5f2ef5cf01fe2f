package se.selronex.takt.core.audio

import kotlin.math.roundToInt
import se.selronex.takt.core.geo.Split
import se.selronex.takt.core.metrics.ClosedSplit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.core.piece.PieceEvent

/**
 * Decides, pure and with no TTS or clock, what to speak and when: on a stroke
 * count that is a multiple of [everyStrokes] (speaking the chosen [Field]s, in a
 * fixed order), on a closed split, and on a [PieceEvent]. The caller speaks
 * whatever this returns and stays silent on null.
 */
class AnnouncementPolicy(
    val everyStrokes: Int,
    val fields: Set<Field>,
    val startSounds: Boolean = false,
    val announceSplits: Boolean = false,
) {
    /**
     * The stroke announcement at [count] strokes, or null when [count] is not a
     * positive multiple of [everyStrokes], the sample has no rate, or none of the
     * selected readings is present. A missing reading is dropped, never
     * invented: a null value must not surface as "null".
     */
    fun onStroke(count: Int, s: LiveSnapshot, unit: SpeedUnit): String? {
        // A non-positive everyStrokes would make the modulo divide by zero or never match, so it
        // is rejected first. With 10, counts 10, 20, 30 speak and 25 does not.
        if (everyStrokes <= 0 || count <= 0 || count % everyStrokes != 0) return null
        // No rate means silence, even when split or heart rate is present.
        val rate = s.rateSpm ?: return null
        // Over a 500 m pace distance the rate is spoken as cadence.
        val cadence = s.paceDistanceM > 500.0
        return buildList {
            if (Field.RATE in fields) add("${if (cadence) CADENCE_WORD else RATE_WORD} $rate")
            if (Field.SPLIT in fields) s.splitSec?.let {
                // An empty spoken split is dropped so the phrase never reads "split" with nothing
                // after it.
                Split.spoken(it).takeIf { split -> split.isNotEmpty() }?.let { split -> add("$SPLIT_WORD $split") }
            }
            if (Field.HEART_RATE in fields) s.heartRate?.let { add("$HEART_RATE_WORD $it") }
        }.takeIf { it.isNotEmpty() }?.joinToString(SEPARATOR)
    }

    /**
     * The readout for a closed split, or null when split announcements are off.
     */
    fun onSplit(split: ClosedSplit): String? =
        if (!announceSplits) {
            null
        } else {
            buildList {
                add("${split.cumulativeMeters} metres")
                // Dividing by a Double keeps the fraction: 95500 ms becomes 95.5 s.
                Split.spoken(split.durationMillis / MILLIS_PER_SECOND).takeIf { it.isNotEmpty() }?.let { add(it) }
                // Average rate, rounded to a whole number.
                split.avgRateSpm?.let { add("$RATE_WORD ${it.roundToInt()}") }
            }.joinToString(SEPARATOR)
        }

    fun onEvent(e: PieceEvent): String? =
        when (e) {
            // With start sounds on, StartCues plays tones for the start and countdown, so speech
            // stays silent there.
            PieceEvent.Started -> if (startSounds) null else GO
            is PieceEvent.CountdownTick ->
                e.secondsLeft.takeIf { it in 1..3 && !startSounds }?.toString()
            is PieceEvent.BlockFinished -> "Interval ${e.block + 1} done"
            is PieceEvent.RestStarted, PieceEvent.WorkoutRestStarted -> REST
            is PieceEvent.RestWarning ->
                when {
                    // The ten-second warning is always spoken. The last three seconds are spoken
                    // only when no tick tone covers them.
                    e.secondsLeft == TEN_SECONDS -> "$TEN_SECONDS seconds"
                    e.secondsLeft in 1..3 && !startSounds -> e.secondsLeft.toString()
                    else -> null
                }
            is PieceEvent.Finished -> DONE
            // Abandoned speaks nothing (no "Done").
            PieceEvent.Abandoned -> null
            PieceEvent.Paused -> PAUSED
        }

    private companion object {
        private const val GO = "Go"
        private const val PAUSED = "Paused"
        private const val DONE = "Done"
        private const val REST = "Rest"
        private const val TEN_SECONDS = 10
        private const val SEPARATOR = ", "
        private const val MILLIS_PER_SECOND = 1000.0
        const val RATE_WORD = "rate"
        const val CADENCE_WORD = "cadence"
        const val SPLIT_WORD = "split"
        const val HEART_RATE_WORD = "heart rate"
    }
}
