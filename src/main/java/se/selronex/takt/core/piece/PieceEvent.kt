package se.selronex.takt.core.piece

/**
 * Events the session emits as the timer runs, so a consumer can play a cue, log a split,
 * or update the UI.
 *
 * [atMillis] is the clock reading at the moment the transition occurred.
 */
sealed interface PieceEvent {
    /** The session moved to the first work block. */
    object Started : PieceEvent

    /** Work block [block] finished. */
    data class BlockFinished(val block: Int, val atMillis: Long) : PieceEvent

    /** Rest after work block [block] has started. */
    data class RestStarted(val block: Int) : PieceEvent

    /** A workout rest has started. */
    object WorkoutRestStarted : PieceEvent

    /** [secondsLeft] seconds of the countdown remain. */
    data class CountdownTick(val secondsLeft: Int) : PieceEvent

    /** [secondsLeft] seconds of the current rest remain. */
    data class RestWarning(val secondsLeft: Int) : PieceEvent

    /** The whole workout finished. */
    data class Finished(val atMillis: Long) : PieceEvent

    /** The timer was paused. */
    object Paused : PieceEvent

    /** The workout ended without being completed. */
    object Abandoned : PieceEvent
}
