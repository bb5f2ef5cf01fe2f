/*
 * Builds a TCX XML document as one string in a single pass. The session's points are first thinned
 * with ExportFormat.byWholeSecond. Each lap then writes its summary fields and the thinned points
 * that inLap assigns to it. A point that falls in several lap ranges goes to the earliest of those
 * laps. The ns3 prefix used for power is declared on the root element only when some raw point has
 * watts.
 */
package se.selronex.takt.core.export

/**
 * Renders a Garmin TCX document from a session. Trackpoints sit on whole-second timestamps;
 * calories are written as a constant 0.
 */
object TcxWriter {

    /**
     * The thinned list is scanned once per lap, so the cost is laps times points. A point outside
     * every lap range appears in no lap.
     */
    fun write(s: ExportSession): String {
        val tps = ExportFormat.byWholeSecond(s.points)
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
            // The extension namespace is only declared when some point carries power.
            if (s.points.any { it.watts != null }) {
                append(" xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"")
            }
            append(" xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n")
            append("  <Activities>\n")
            append("    <Activity Sport=\"Other\">\n")
            append("      <Id>${ExportFormat.time(s.start)}</Id>\n")

            s.laps.forEachIndexed { i, lap ->
                val lapTps = tps.filter { inLap(s.laps, i, it.timeMillis) }
                append("      <Lap StartTime=\"${ExportFormat.time(lap.startMillis)}\">\n")
                // Duration comes from the lap bounds, not from its points: 95,500 ms becomes 95.5
                // seconds.
                append("        <TotalTimeSeconds>${ExportFormat.decimal((lap.endMillis - lap.startMillis) / 1000.0, 1)}</TotalTimeSeconds>\n")
                append("        <DistanceMeters>${ExportFormat.decimal(lap.distanceM, 1)}</DistanceMeters>\n")
                append("        <Calories>0</Calories>\n")
                append("        <Intensity>${if (lap.rest) "Resting" else "Active"}</Intensity>\n")
                append("        <TriggerMethod>Manual</TriggerMethod>\n")
                // The Track element is skipped for a lap with no points, so no empty Track is
                // written.
                if (lapTps.isNotEmpty()) append("        <Track>\n")
                append(lapTps.joinToString("", transform = ::trackpoint))
                if (lapTps.isNotEmpty()) append("        </Track>\n")
                // Escaping is needed because the lap label is free text inside XML.
                append("        <Notes>${ExportFormat.escape(notes(lap))}</Notes>\n")
                append("      </Lap>\n")
            }

            // The session description becomes activity-level Notes after the laps, and is left out
            // when it is null.
            s.description?.let { append("      <Notes>${ExportFormat.escape(it)}</Notes>\n") }
            append("    </Activity>\n")
            append("  </Activities>\n")
            append("</TrainingCenterDatabase>\n")
        }
    }

    /**
     * A label "Piece 1" with 24 strokes becomes "Piece 1, 24 strokes". With zero or negative
     * strokes only the label is written.
     */
    private fun notes(lap: ExportLap): String =
        if (lap.strokes > 0) "${lap.label}, ${lap.strokes} strokes" else lap.label

    /** Trackpoint at second `t` belongs to lap `i` unless any *earlier* lap's range covers it
     *  (shared boundaries count for the earlier lap). */
    private fun inLap(laps: List<ExportLap>, i: Int, t: Long): Boolean {
        val lap = laps[i]
        // The range includes both ends, so a point on a shared boundary matches both neighbouring
        // laps here.
        if (t !in lap.startMillis..lap.endMillis) return false
        // For lap 0 the range 0 until 0 is empty, so it keeps every point inside its own range.
        return (0 until i).none { t in laps[it].startMillis..laps[it].endMillis }
    }

    private fun trackpoint(tp: ExportPoint): String = buildString {
        append("          <Trackpoint>\n")
        append("            <Time>${ExportFormat.time(tp.timeMillis)}</Time>\n")
        val lat = tp.lat
        val lon = tp.lon
        // Both coordinates are required; a point with only one of them has no Position.
        if (lat != null && lon != null) {
            append("            <Position>\n")
            append("              <LatitudeDegrees>${ExportFormat.decimal(lat, 7)}</LatitudeDegrees>\n")
            append("              <LongitudeDegrees>${ExportFormat.decimal(lon, 7)}</LongitudeDegrees>\n")
            append("            </Position>\n")
        }
        tp.altitudeM?.let { append("            <AltitudeMeters>${ExportFormat.decimal(it, 1)}</AltitudeMeters>\n") }
        append("            <DistanceMeters>${ExportFormat.decimal(tp.distanceM, 1)}</DistanceMeters>\n")
        // When heartRate or cadence returns null, that element is left out.
        ExportFormat.heartRate(tp)?.let {
            append("            <HeartRateBpm>\n              <Value>$it</Value>\n            </HeartRateBpm>\n")
        }
        ExportFormat.cadence(tp)?.let { append("            <Cadence>$it</Cadence>\n") }
        // This ns3 element relies on the namespace that write declares at the root.
        tp.watts?.let {
            append("            <Extensions>\n              <ns3:TPX>\n                <ns3:Watts>$it</ns3:Watts>\n              </ns3:TPX>\n            </Extensions>\n")
        }
        append("          </Trackpoint>\n")
    }
}
