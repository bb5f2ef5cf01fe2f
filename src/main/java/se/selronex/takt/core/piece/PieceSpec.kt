package se.selronex.takt.core.piece

import java.util.Locale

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

/**
 * Open pieces have no fixed amount of work, so they give null.
 */
val PieceSpec.workOrNull: Work?
    get() = when (this) {
        is PieceSpec.Distance -> Work.Distance(meters)
        is PieceSpec.Time -> Work.Time(millis)
        is PieceSpec.Intervals -> work
        is PieceSpec.Open -> null
    }

internal fun Work.label(): String = when (this) {
    is Work.Distance -> "$meters m"
    is Work.Time -> formatClock(millis)
}

internal fun formatClock(millis: Long): String {
    // Truncates to whole seconds, and shows hours only from 3600 s up. For example, 3725000 ms
    // gives 1:02:05 and 65000 ms gives 1:05.
    val totalSeconds = millis / 1000
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.ROOT, "%d:%02d", m, s)
    }
}
