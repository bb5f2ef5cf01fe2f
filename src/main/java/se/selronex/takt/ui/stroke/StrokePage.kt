package se.selronex.takt.ui.stroke

/** The pages of the stroke analysis, shown one at a time. */
enum class StrokePage { LIVE, LAST_TEN, RAW }
