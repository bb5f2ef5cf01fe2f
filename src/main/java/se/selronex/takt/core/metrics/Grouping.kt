package se.selronex.takt.core.metrics

import java.util.Locale

/**
 * Thousands-separated integers with a non-breaking space — `821 500`, `14 168` — for the
 * big distance numbers that read far better grouped, so no line break can fall inside
 * what needs to read as one number.
 */
object Grouping {
    private const val NBSP = '\u00a0'
    /**
     * Locale.ROOT pins the separator to ',' so the replace always catches it. For example, 821500
     * becomes "821,500" and then "821 500" with a non-breaking space.
     */
    fun thousands(value: Int): String = String.format(Locale.ROOT, "%,d", value).replace(',', NBSP)
}
