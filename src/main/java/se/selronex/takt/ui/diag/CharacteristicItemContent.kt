package se.selronex.takt.ui.diag

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import se.selronex.takt.R

/**
 * Discovered-characteristics section of the ErgTestScreen diagnostic LazyColumn.
 *
 * Shows the [CharacteristicInfo] at the given index in a monospace line.
 */
class CharacteristicItemContent(private val items: List<CharacteristicInfo>) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Index must lie within items, or this lookup throws during composition.
        val characteristic = items[index]
        // Monospace gives each character the same width, so ids and flags line up across lines.
        Text(
            stringResource(R.string.ergtest_characteristic, characteristic.shortId, characteristic.flags),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
