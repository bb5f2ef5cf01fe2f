package se.selronex.takt.ui.diag

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R

/** Device info line of the ErgTestScreen diagnostic LazyColumn. */
internal class ErgInfoItemContent(private val state: ErgTestState) {
    @Composable
    fun LazyItemScope.Item() {
        Text(
            text =
                if (state.serial == null && state.firmware == null) {
                    // The waiting text shows only while both serial and firmware are still null.
                    stringResource(R.string.ergtest_info_waiting)
                } else {
                    // Once either value is known, the missing one fills in as an empty string.
                    stringResource(
                        R.string.ergtest_info,
                        state.serial ?: "",
                        state.firmware ?: "",
                    )
                },
            Modifier.testTag("ergtest_info"),
        )
    }
}
