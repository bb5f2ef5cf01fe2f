/*
 * Holds the test tag strings that RaceRow attaches to its card and race label.
 */
package se.selronex.takt.ui.history

object RaceRowTags {
    const val ROW = "raceRow"
    const val TAG = "history_race_tag"
}
