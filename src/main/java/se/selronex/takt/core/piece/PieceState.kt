/*
 * Models where a piece stands: none, armed with an optional countdown end, running a block from a
 * recorded time and distance, resting, paused or done.
 */
package se.selronex.takt.core.piece

sealed interface PieceState {
    object None : PieceState
    data class Armed(val countdownEndsAt: Long?) : PieceState
    data class Running(
        val block: Int,
        val blockStartMillis: Long,
        val blockStartDistanceM: Double,
    ) : PieceState
    data class Rest(val block: Int, val endsAt: Long) : PieceState
    data class Paused(val block: Int, val pausedAtMillis: Long, val auto: Boolean) : PieceState
    object Done : PieceState
}
