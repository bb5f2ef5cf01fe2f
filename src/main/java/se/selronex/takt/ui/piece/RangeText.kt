/*
 * Builds localized range labels for the setup by formatting both ends and inserting them into
 * string resources; each function is composable because stringResource reads resources from the
 * current composition.
 */
package se.selronex.takt.ui.piece

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R
import se.selronex.takt.core.metrics.Grouping
import se.selronex.takt.core.piece.DurationText

/** Labels for value ranges in the setup. */
internal object RangeText {
    /**
     * Both ends get thousands grouping before they are inserted.
     */
    @Composable
    fun meters(from: Int, to: Int): String =
        stringResource(R.string.setup_range_meters, Grouping.thousands(from), Grouping.thousands(to))

    /**
     * Both ends go through DurationText.format before insertion.
     */
    @Composable
    fun duration(from: Int, to: Int): String =
        stringResource(R.string.setup_range_duration, DurationText.format(from), DurationText.format(to))

    /**
     * The ends are inserted as raw integers, with no formatting.
     */
    @Composable
    fun count(from: Int, to: Int): String = stringResource(R.string.setup_range_count, from, to)

    /**
     * As with count, the ends are inserted unformatted.
     */
    @Composable
    fun rate(from: Int, to: Int): String = stringResource(R.string.setup_range_rate, from, to)
}
