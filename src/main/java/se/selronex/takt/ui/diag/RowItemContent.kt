package se.selronex.takt.ui.diag

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import se.selronex.takt.R

/**
 * Live-rows section of the ErgTestScreen diagnostic LazyColumn.
 *
 * Shows the [CharRow] at the given index in a monospace line.
 */
class RowItemContent(private val items: List<CharRow>) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Index must lie within items, or this lookup throws during composition.
        val row = items[index]
        // Monospace gives each character the same width, so id, count and summary line up across
        // rows.
        Text(
            stringResource(
                R.string.ergtest_row,
                row.shortId,
                row.count,
                row.lastSummary,
            ),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
