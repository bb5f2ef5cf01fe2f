package se.selronex.takt.core.audio

import se.selronex.takt.core.piece.PieceEvent

/**
 * Pure mapping of a [PieceEvent] to the short tone(s) that mark it. Gated by
 * [startSounds] (the start-sounds setting); with it off nothing ticks or
 * pulses.
 */
object StartCues {
    private val WARNING_RANGE = 1..3

    fun tones(
        event: PieceEvent,
        startSounds: Boolean,
    ): List<Tone> {
        // With the setting off, AnnouncementPolicy speaks the countdown numbers instead.
        if (!startSounds) return emptyList()
        return when (event) {
            PieceEvent.Started -> listOf(Tones.GO)
            is PieceEvent.CountdownTick -> listOf(Tones.TICK)
            is PieceEvent.RestStarted, PieceEvent.WorkoutRestStarted -> listOf(Tones.REST)
            // Only the last seconds of a rest tick.
            is PieceEvent.RestWarning ->
                listOf(Tones.TICK).filter { event.secondsLeft in WARNING_RANGE }
            is PieceEvent.Finished -> Tones.DONE
            else -> emptyList()
        }
    }
}
