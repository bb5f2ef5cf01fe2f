package se.selronex.takt.core.piece

import java.util.Locale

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
