package se.selronex.takt.ui.session

/**
 * Stateless helpers. For example, 2000 m over 200 strokes gives 10.0 m/stroke.
 */
object SessionMath {
    /** m/stroke from total distance and stroke count; null when `strokes` isn't positive. */
    fun distancePerStroke(distanceM: Double, strokes: Int): Double? =
        if (strokes > 0) distanceM / strokes else null
}
