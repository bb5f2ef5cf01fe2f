package se.selronex.takt.core.piece

import java.util.Locale

/**
 * Formats a duration given in whole seconds as a `m:ss` string, with hours
 * spelled out as minutes ("90:00").
 */
object DurationText {
    /** Largest duration in seconds, "99:59", which keeps the minutes at two digits. */
    const val MAX_SECONDS = 99 * 60 + 59

    /**
     * Locale.ROOT keeps the digits ASCII under any device locale; 125 gives "2:05".
     */
    fun format(seconds: Int): String = "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
}
