/*
 * Holds a lap's time span, distance, strokes, label and rest flag.
 */
package se.selronex.takt.core.export

data class ExportLap(
    val startMillis: Long,
    val endMillis: Long,
    val distanceM: Double,
    val strokes: Int,
    val label: String,
    val rest: Boolean = false,
)
