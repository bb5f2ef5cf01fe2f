package se.selronex.takt.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R

/** Note field; disabled while recording. */
internal class NoteFieldItem(
    private val note: MutableState<String>,
    private val recording: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Item() {
        // Each keystroke writes straight into note, which the start action receives. Disabling the
        // field while recording keeps the note from changing for the running trace.
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !recording.value,
            placeholder = { Text(stringResource(R.string.diag_note_label)) },
        )
    }
}
