/*
 * Holds five fixed string constants, one for each setup input field: distance, time, rest, work
 * and split.
 */
package se.selronex.takt.ui.piece

internal object PieceSetupTags {
    const val DISTANCE_FIELD = "distance_field"
    const val TIME_FIELD = "time_field"
    const val REST_FIELD = "rest_field"
    const val WORK_FIELD = "work_field"
    const val SPLIT_FIELD = "split_field"
}
