/*
 * Two stop results: saved, carrying the session id, or discarded, with no NotRecording case.
 */
package se.selronex.takt.record

sealed interface StopResult {
    data class Saved(val sessionId: Long) : StopResult
    data object Discarded : StopResult
}
