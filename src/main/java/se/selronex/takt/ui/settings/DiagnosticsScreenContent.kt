package se.selronex.takt.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import se.selronex.takt.R
import se.selronex.takt.core.diag.DiagLog
import se.selronex.takt.diag.TraceRecorder

/**
 * Holds no state of its own. It reads the passed states and writes only note and pendingDelete, so
 * callers own every value shown here.
 */
@Composable
internal fun DiagnosticsScreenContent(
    padding: PaddingValues,
    note: MutableState<String>,
    recording: State<Boolean>,
    recorder: TraceRecorder,
    scope: CoroutineScope,
    savedMessage: String,
    context: Context,
    startFailed: String,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onStroke: () -> Unit,
    ergSerial: String,
    ergFirmware: String,
    log: DiagLog,
    snackbar: SnackbarHostState,
    elapsedSeconds: MutableLongState,
    logLines: MutableState<List<String>>,
    traces: MutableState<List<TraceRow>>,
    pendingDelete: MutableState<File?>
) {
    // The outer padding is applied first, so the 16 dp side inset is added inside it.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.diag_title),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The note can only be edited while no recording is running.
                with(NoteFieldItem(note, recording)) { Item() }
            }
        }

        item {
            // Reads the same recording and note states the text field above uses.
            with(ActionRowItem(recording, recorder, scope, savedMessage, context, note, startFailed, launcher, snackbar)) { Item() }
        }

        // Manual stroke marker.
        item {
            // Stays enabled whether or not a recording is running.
            with(StrokeButtonItem(onStroke)) { Item() }
        }

        // Elapsed counter while recording — makes it obvious it's running.
        if (recording.value) {
            item {
                with(ElapsedLabelItem(elapsedSeconds)) { Item() }
            }
            item {
                // No progress value is passed, so the bar is indeterminate and keeps animating
                // while recording is true.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }

        item {
            with(DeviceCardItem(ergSerial, ergFirmware)) { Item() }
        }

        item {
            DiagnosticsLogSection(
                context = context,
                log = log,
                ergSerial = ergSerial,
                ergFirmware = ergFirmware,
                recorder = recorder,
                lines = logLines,
            )
        }

        item {
            Text(
                text = stringResource(R.string.diag_traces),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // The placeholder and the rows never show together, because items emits nothing for an
        // empty list.
        if (traces.value.isEmpty()) {
            item {
                Text(
                    text = stringResource(R.string.diag_no_traces),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // File names are the keys, so they must be unique, since LazyColumn throws on a repeated
        // key. Tapping delete only records the file in pendingDelete and removes nothing here.
        items(traces.value, key = { it.file.name }) { row ->
            DiagnosticsTraceRow(
                row = row,
                context = context,
                onDeleteRequest = { pendingDelete.value = it },
            )
        }
    }
}
