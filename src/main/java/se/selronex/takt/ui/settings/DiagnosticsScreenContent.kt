/*
 * Builds the diagnostics screen as one scrolling list: a note field, a start/stop trace button, a
 * stroke-view button, an elapsed counter while recording, device and log sections, then one row
 * per saved trace. It keeps no state of its own. It reads and writes the state holders passed in
 * and calls recorder, scope and launcher, so the caller owns refreshing logLines, traces and
 * elapsedSeconds. A row's delete request only stores that row's file in pendingDelete, so the
 * actual deletion happens wherever pendingDelete is read.
 */
package se.selronex.takt.ui.settings

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.launch
import se.selronex.takt.R
import se.selronex.takt.core.diag.DiagLog
import se.selronex.takt.diag.TraceRecorder
import se.selronex.takt.ui.Permissions

/**
 * Recomposes whenever recording, note, traces or logLines change, because their values are read
 * during composition. elapsedSeconds is read only while a recording runs.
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
    onStrokeView: () -> Unit,
    ergSerial: String,
    ergFirmware: String,
    log: DiagLog,
    snackbar: SnackbarHostState,
    elapsedSeconds: MutableLongState,
    logLines: MutableState<List<String>>,
    traces: MutableState<List<TraceRow>>,
    pendingDelete: MutableState<File?>
) {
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
                // Each keystroke writes straight into note, which the start action receives.
                // Disabling the field while recording keeps the note from changing for the running
                // trace.
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !recording.value,
                    placeholder = { Text(stringResource(R.string.diag_note_label)) },
                )
            }
        }

        item {
            // Reads the same recording and note states the text field above uses.
            // Full-width start/stop button. Stopping saves the trace and reports the file name in
            // the Snackbar. Without location permission, the recording permissions (except
            // notifications) are requested instead of starting.
            Button(
                onClick = {
                    if (recording.value) {
                        // stop() runs synchronously inside the click handler. The returned file's
                        // name fills the placeholder in savedMessage through String.format.
                        val saved = recorder.stop()
                        // showSnackbar suspends until the snackbar is dismissed, so it is launched
                        // in scope rather than awaited inside onClick.
                        scope.launch { snackbar.showSnackbar(savedMessage.format(saved.name)) }
                    } else if (Permissions.hasLocation(context)) {
                        // Passes the note holder itself, not its current text, along with the
                        // startFailed message.
                        startTrace(recorder, scope, note, snackbar, startFailed)
                    } else {
                        // Requests every recording permission except POST_NOTIFICATIONS. The grant
                        // result goes to the launcher's callback, and this tap never starts a
                        // trace itself.
                        launcher.launch(Permissions.recordingPermissions().filter { it != Manifest.permission.POST_NOTIFICATIONS }.toTypedArray())
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp),
            ) {
                // The label follows recording.value, so it switches between start and stop as the
                // recorder state changes.
                Text(
                    text = stringResource(if (recording.value) R.string.diag_stop else R.string.diag_start),
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
        }

        // Opens the stroke view.
        item {
            // Stays enabled whether or not a recording is running. It keeps no state of its own,
            // so each tap calls onStrokeView again.
            OutlinedButton(
                onClick = onStrokeView,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = stringResource(R.string.diag_stroke_view))
            }
        }

        // Elapsed counter while recording — makes it obvious it's running.
        if (recording.value) {
            // The list gains these two items when recording becomes true and loses them when it
            // stops. formatElapsed turns the raw second count into the text shown.
            item {
                Text(
                    text = stringResource(R.string.diag_elapsed, formatElapsed(elapsedSeconds.longValue)),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            item {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }

        item {
            DeviceCard(ergSerial, ergFirmware)
        }

        item {
            // Receives the logLines holder rather than a snapshot of its value, along with the
            // device serial and firmware already shown in the card above.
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

        // The placeholder appears only when there are no traces. Otherwise the items call below
        // supplies one row per trace.
        if (traces.value.isEmpty()) {
            item {
                Text(
                    text = stringResource(R.string.diag_no_traces),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Rows are keyed by file name, so each row keeps its identity when traces are added or
        // removed. Two traces with the same file name would produce duplicate keys, and LazyColumn
        // throws on duplicate keys.
        items(traces.value, key = { it.file.name }) { row ->
            DiagnosticsTraceRow(
                row = row,
                context = context,
                onDeleteRequest = { pendingDelete.value = it },
            )
        }
    }
}
