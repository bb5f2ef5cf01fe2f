/*
 * Pairs time tMillis with distance distanceM; lanes plot lists of these.
 */
package se.selronex.takt.ui.race

data class RaceChartPoint(val tMillis: Long, val distanceM: Double)
