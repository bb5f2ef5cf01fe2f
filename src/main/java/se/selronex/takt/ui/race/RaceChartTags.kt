/*
 * Holds string constants naming the race chart and its legend.
 */
package se.selronex.takt.ui.race

internal object RaceChartTags {
    const val CHART = "raceChart"
    const val LEGEND = "raceLegend"
}
