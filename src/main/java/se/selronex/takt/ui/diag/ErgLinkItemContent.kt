package se.selronex.takt.ui.diag

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R

/** Link status line of the ErgTestScreen diagnostic LazyColumn. */
internal class ErgLinkItemContent(private val state: ErgTestState) {
    /**
     * When state.link is null the template still renders, with an empty string as the label, so
     * the line appears without a status.
     */
    @Composable
    fun LazyItemScope.Item() {
        // linkLabel maps the link value to a string resource id, resolved here.
        Text(
            text =
                stringResource(
                    R.string.ergtest_link,
                    state.link?.let { stringResource(linkLabel(it)) } ?: "",
                ),
            Modifier.testTag("ergtest_link"),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
