package se.selronex.takt.core.piece

/**
 * Structure of a configured piece: a single distance or time, intervals of work and rest, or an
 * open-ended session.
 */
sealed interface PieceSpec {
    /**
     * Optional target for this piece; [PieceMachine] does not use it.
     */
    val target: Target?

    data class Distance(
        val meters: Int,
        override val target: Target? = null
    ) : PieceSpec

    data class Time(
        val millis: Long,
        override val target: Target? = null
    ) : PieceSpec

    /**
     * A restMillis of zero or less means there is no rest window. PieceMachine re-arms without a
     * deadline, and each following block starts on the next stroke. A count of zero or less still
     * runs one block.
     */
    data class Intervals(
        val count: Int,
        val work: Work,
        val restMillis: Long,
        override val target: Target? = null
    ) : PieceSpec

    /**
     * An open-ended session with no work target; it runs until [PieceMachine.finish] or
     * [PieceMachine.completeNow] ends it.
     */
    data class Open(override val target: Target? = null) : PieceSpec

    /**
     * One-line description of the piece.
     */
    fun label(): String = when (this) {
        is Distance -> "$meters m"
        is Time -> formatClock(millis)
        is Intervals -> "$count × ${work.label()} / ${formatClock(restMillis)} rest"
        is Open -> "Open"
    }
}
