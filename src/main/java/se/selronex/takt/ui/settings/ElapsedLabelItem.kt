package se.selronex.takt.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R

internal class ElapsedLabelItem(private val elapsedSeconds: MutableLongState) {
    @Composable
    fun LazyItemScope.Item() {
        // Reading longValue here recomposes the label whenever the seconds change. formatElapsed
        // turns the count into the text shown.
        Text(
            text = stringResource(R.string.diag_elapsed, formatElapsed(elapsedSeconds.longValue)),
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
