package se.selronex.takt.diag

import android.os.Build
import java.util.Locale
import se.selronex.takt.core.stroke.AccelSample

/**
 * The lines of a trace CSV. After the `#` lines every row is `type,timeNanos,a,b,c,d`: `acc` and
 * `gyro` hold x, y, z in a..c; `gps` holds lat, lon, speed (m/s, empty when unknown) and accuracy
 * (m). Numbers use Locale.ROOT so a comma never stands for a decimal point.
 */
object TraceCsv {
    /** The user's note, on one line. */
    fun noteLine(note: String): String = "# note: ${note.replace(Regex("[\\r\\n]+"), " ")}"

    /** The phone and the units of the rows below. */
    fun sensorLine(): String =
        "# sensor: ${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT}); " +
            "acc m/s^2 with gravity, gyro rad/s, gps deg deg m/s m"

    fun accLine(sample: AccelSample): String = axes("acc", sample)

    fun gyroLine(sample: AccelSample): String = axes("gyro", sample)

    fun gpsLine(timeNanos: Long, lat: Double, lon: Double, speedMps: Double?, accuracyM: Float): String =
        String.format(Locale.ROOT, "gps,%d,%.7f,%.7f,%s,%.1f", timeNanos, lat, lon,
            speedMps?.let { String.format(Locale.ROOT, "%.2f", it) } ?: "", accuracyM)

    private fun axes(type: String, s: AccelSample): String =
        String.format(Locale.ROOT, "%s,%d,%.4f,%.4f,%.4f,", type, s.timeNanos, s.x, s.y, s.z)
}
