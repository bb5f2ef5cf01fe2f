/*
 * Shows a modal bottom sheet that lists the saved ergs under a title and hands the tapped one to
 * onPick, while a dismiss (a swipe or a tap outside) calls onDismiss instead. Nothing here hides
 * the sheet after a pick, so the caller decides whether it closes.
 */
package se.selronex.takt.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.settings.SavedDevice

/** A bottom sheet listing the saved [ergs], in the given order; a tap picks one to connect. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ErgChooserSheet(
    ergs: List<SavedDevice>,
    onPick: (SavedDevice) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Navigation bar padding keeps the last item clear of the system bar at the sheet's bottom
        // edge.
        Column(Modifier.navigationBarsPadding()) {
            Text(
                stringResource(R.string.home_erg_choose),
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            // Each saved device becomes one clickable row with its name and address. An empty list
            // leaves only the title.
            ergs.forEach { erg ->
                ListItem(
                    headlineContent = { Text(erg.name) },
                    supportingContent = { Text(erg.address) },
                    leadingContent = { Icon(Icons.Filled.FitnessCenter, contentDescription = null) },
                    modifier = Modifier.clickable { onPick(erg) },
                )
            }
        }
    }
}
