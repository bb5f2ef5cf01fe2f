/*
 * Serializes an ExportSession to a GPX 1.1 string, reading only its name, description, start and
 * points. Output follows a fixed order: the XML declaration, the gpx root with its namespaces,
 * metadata, then a single track holding one segment. Points first pass through
 * ExportFormat.byWholeSecond, then any point without latitude or longitude is skipped, and each
 * remaining point becomes a trkpt. No state is kept between calls.
 */
package se.selronex.takt.core.export

/** GPX 1.1; heart rate and cadence through TrackPointExtension v1. */
object GpxWriter {
    fun write(s: ExportSession): String {
        val b = StringBuilder()
        b.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        b.append("""<gpx version="1.1" creator="Takt" xmlns="http://www.topografix.com/GPX/1/1" """)
            .append("""xmlns:gpxtpx="http://www.garmin.com/xmlschemas/TrackPointExtension/v1" """)
            .append("""xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" """)
            .append("""xsi:schemaLocation="http://www.topografix.com/GPX/1/1 """)
            .append("""http://www.topografix.com/GPX/1/1/gpx.xsd """)
            .append("""http://www.garmin.com/xmlschemas/TrackPointExtension/v1 """)
            .append("""http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd">""").append('\n')
        b.append("  <metadata>\n")
            .append("    <name>").append(ExportFormat.escape(s.name)).append("</name>\n")
        // The description is written in both metadata and track, and is left out entirely when
        // null.
        s.description?.let { b.append("    <desc>").append(ExportFormat.escape(it)).append("</desc>\n") }
        b.append("    <time>").append(ExportFormat.time(s.start)).append("</time>\n")
            .append("  </metadata>\n")

        b.append("  <trk>\n")
            .append("    <name>").append(ExportFormat.escape(s.name)).append("</name>\n")
        s.description?.let { b.append("    <desc>").append(ExportFormat.escape(it)).append("</desc>\n") }
        b.append("    <type>Rowing</type>\n")
            .append("    <trkseg>\n")
        // Thinning runs before the position check, so a point at 1000 ms without position followed
        // by one at 1500 ms with position yields no trkpt for that second.
        for (p in ExportFormat.byWholeSecond(s.points)) {
            val lat = p.lat ?: continue
            val lon = p.lon ?: continue
            // Coordinates get seven decimals with a point separator, so 59.3 becomes 59.3000000.
            b.append("      <trkpt lat=\"").append(ExportFormat.decimal(lat, 7))
                .append("\" lon=\"").append(ExportFormat.decimal(lon, 7)).append("\">\n")
            p.altitudeM?.let { b.append("        <ele>").append(ExportFormat.decimal(it, 1)).append("</ele>\n") }
            b.append("        <time>").append(ExportFormat.time(p.timeMillis)).append("</time>\n")
            val hr = ExportFormat.heartRate(p)
            val cad = ExportFormat.cadence(p)
            // Out-of-range values come back null, so a heart rate of 0 with no rate writes no
            // extensions element.
            if (hr != null || cad != null) {
                b.append("        <extensions>\n          <gpxtpx:TrackPointExtension>\n")
                hr?.let { b.append("            <gpxtpx:hr>").append(it).append("</gpxtpx:hr>\n") }
                cad?.let { b.append("            <gpxtpx:cad>").append(it).append("</gpxtpx:cad>\n") }
                b.append("          </gpxtpx:TrackPointExtension>\n        </extensions>\n")
            }
            b.append("      </trkpt>\n")
        }
        // With no usable points the segment is still emitted, just empty.
        b.append("    </trkseg>\n  </trk>\n</gpx>\n")
        return b.toString()
    }
}
