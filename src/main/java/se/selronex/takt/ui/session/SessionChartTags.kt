/*
 * String constants naming the chart lanes for split, rate, power and heart rate.
 */
package se.selronex.takt.ui.session

object SessionChartTags {
    const val SPLIT = "chart-lane-split"
    const val RATE = "chart-lane-rate"
    const val POWER = "chart-lane-power"
    const val HEART_RATE = "chart-lane-heart-rate"
}
