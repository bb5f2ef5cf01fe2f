package se.selronex.takt.ui.session

/**
 * Fixed list of boat class strings, ending with "other".
 */
val BOAT_CLASSES = listOf("1x", "2x", "2-", "4x", "4-", "8+", "other")
