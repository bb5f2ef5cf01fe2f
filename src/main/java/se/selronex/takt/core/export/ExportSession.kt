/*
 * Gathers a session's time span, name, distance, points, laps and optional description for export.
 */
package se.selronex.takt.core.export

data class ExportSession(
    val start: Long,
    val end: Long,
    val name: String,
    val distanceM: Double,
    val points: List<ExportPoint>,
    val laps: List<ExportLap>,
    val description: String? = null,
)
