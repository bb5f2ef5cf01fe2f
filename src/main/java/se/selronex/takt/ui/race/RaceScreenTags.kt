package se.selronex.takt.ui.race

/**
 * The race screen's test tags.
 */
object RaceScreenTags {
    /**
     * Tests find nodes by these strings, so changing a value breaks them.
     */
    const val BADGE = "raceBadge"
    const val CLOCK = "raceClock"
    const val BUTTONS = "raceButtons"
    const val GO = "raceGo"
    const val STOP = "raceStop"
}
