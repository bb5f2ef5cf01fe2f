package se.selronex.takt.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.selronex.takt.R

/**
 * The header's editable part: one chip per [BOAT_CLASSES] entry and the notes field. A chip
 * passes its boat class to [onBoatChange] (the ViewModel clears a boat picked twice); each edit
 * of the notes goes to [onNotesChange].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoatCard(
    meta: SessionMeta,
    onBoatChange: (String) -> Unit,
    onNotesChange: (String) -> Unit,
) {
    SectionCard(title = stringResource(R.string.session_boat_title)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BOAT_CLASSES.forEach { boat ->
                FilterChip(
                    selected = meta.boat == boat,
                    onClick = { onBoatChange(boat) },
                    // "other" is the only class with a word for a name, so it alone is translated.
                    label = { Text(if (boat == "other") stringResource(R.string.boat_other) else boat) },
                )
            }
        }
        OutlinedTextField(
            value = meta.notes,
            onValueChange = onNotesChange,
            label = { Text(stringResource(R.string.session_notes)) },
            modifier = Modifier.fillMaxWidth().testTag("sessionNotes"),
        )
    }
}
