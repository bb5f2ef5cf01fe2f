package se.selronex.takt.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R

/**
 * Full-width outlined button that calls onStroke on every click. It keeps no state of its own, so
 * each tap calls onStroke again.
 */
internal class StrokeButtonItem(private val onStroke: () -> Unit) {
    @Composable
    fun LazyItemScope.Item() {
        OutlinedButton(
            onClick = onStroke,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(R.string.diag_stroke_view))
        }
    }
}
