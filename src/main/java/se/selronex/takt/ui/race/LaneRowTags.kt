/*
 * Holds string constants for a lane row and its status.
 */
package se.selronex.takt.ui.race

internal object LaneRowTags {
    const val ROW = "laneRow"
    const val STATUS = "laneStatus"
}
