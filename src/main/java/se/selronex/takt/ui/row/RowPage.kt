package se.selronex.takt.ui.row

import se.selronex.takt.core.SessionSource

/** The screens shown on the in-session row, in swipe order. */
enum class RowPage {
    /**
     * No source shows every page, so build swipe lists from forSource rather than entries.
     */
    TILES, FOCUS, LIVE, LAST_TEN, FORCE;

    companion object {
        /** The swipe order for [source]: ERG shows FORCE instead of LIVE and LAST_TEN. */
        fun forSource(source: SessionSource): List<RowPage> =
            if (source == SessionSource.ERG) listOf(TILES, FOCUS, FORCE)
            else listOf(TILES, FOCUS, LIVE, LAST_TEN)
    }
}
