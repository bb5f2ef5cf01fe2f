package se.selronex.takt.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R

/** Back button for the top bar. */
internal class BackIconButton(private val onBack: () -> Unit) {
    @Composable
    fun Content() {
        // The auto-mirrored arrow flips in right-to-left layouts, and the content description is
        // what accessibility services read for the button.
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.diag_back),
            )
        }
    }
}
