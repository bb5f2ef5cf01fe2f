/*
 * String constants naming the session share action and its GPX, TCX and Strava variants.
 */
package se.selronex.takt.ui.session

object SessionActionsTags {
    const val SHARE = "sessionShare"
    const val SHARE_GPX = "sessionShareGpx"
    const val SHARE_TCX = "sessionShareTcx"
    const val SHARE_STRAVA = "sessionShareStrava"
}
