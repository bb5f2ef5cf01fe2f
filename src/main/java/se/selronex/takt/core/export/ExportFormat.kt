package se.selronex.takt.core.export

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object ExportFormat {

    // ISO-8601 in UTC with a Z suffix, without fractions of a second
    fun time(millis: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS))

    // A valid heart rate lies between 1 and 255, otherwise null
    fun heartRate(p: ExportPoint): Int? = p.heartRate?.takeIf { it in 1..255 }

    // A valid rate lies between 0 and 254, otherwise null
    fun cadence(p: ExportPoint): Int? = p.rateSpm?.takeIf { it in 0..254 }

    // Always a decimal point, with no thousands separator
    fun decimal(value: Double, places: Int): String =
        String.format(Locale.ROOT, "%.${places}f", value)

    // Keeps the first point in each whole second (floorDiv rounds down, negatives included)
    fun byWholeSecond(points: List<ExportPoint>): List<ExportPoint> {
        val out = ArrayList<ExportPoint>()
        // No timestamp maps to this second, so the first point is always kept.
        var last = Long.MIN_VALUE
        for (p in points) {
            val second = Math.floorDiv(p.timeMillis, 1000)
            // Only repeats of the previous point's second are dropped, so points must be
            // time-ordered: at 2000, 2400, 2999 ms only the 2000 point stays.
            if (second == last) continue
            last = second
            out.add(p)
        }
        return out
    }

    // Characters not allowed in XML 1.0 (control characters, lone surrogates, U+FFFE/U+FFFF) are dropped; < > & " become entities
    fun escape(text: String): String {
        // Apostrophes pass through as is, so output fits text and double-quoted attributes only.
        val b = StringBuilder(text.length)
        text.codePoints()
            .filter { cp ->
                cp == 0x9 || cp == 0xA || cp == 0xD ||
                    cp in 0x20..0xD7FF || cp in 0xE000..0xFFFD || cp in 0x10000..0x10FFFF
            }
            .forEach { cp ->
                when (cp) {
                    '<'.code -> b.append("&lt;")
                    '>'.code -> b.append("&gt;")
                    '&'.code -> b.append("&amp;")
                    '"'.code -> b.append("&quot;")
                    else -> b.appendCodePoint(cp)
                }
            }
        return b.toString()
    }
}
