/*
 * Stopping ends in one of three outcomes: a saved session id, a discard, or NotRecording.
 */
package se.selronex.takt.record

sealed interface StopOutcome {
    data class Saved(val sessionId: Long) : StopOutcome
    data object Discarded : StopOutcome
    data object NotRecording : StopOutcome
}
