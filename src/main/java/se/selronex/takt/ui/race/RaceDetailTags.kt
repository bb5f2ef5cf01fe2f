/*
 * Holds string constants for a race rank row and the delete action.
 */
package se.selronex.takt.ui.race

internal object RaceDetailTags {
    const val ROW = "raceRankRow"
    const val DELETE = "raceDelete"
}
