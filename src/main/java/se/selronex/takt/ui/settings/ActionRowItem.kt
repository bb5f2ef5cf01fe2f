package se.selronex.takt.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import se.selronex.takt.R
import se.selronex.takt.diag.TraceRecorder
import se.selronex.takt.ui.Permissions

/**
 * Full-width start/stop button. Stopping saves the trace and reports the file name in
 * the Snackbar. Without location permission, the recording permissions (except
 * notifications) are requested instead of starting.
 */
internal class ActionRowItem(
    private val recording: State<Boolean>,
    private val recorder: TraceRecorder,
    private val scope: CoroutineScope,
    private val savedMessage: String,
    private val context: Context,
    private val note: MutableState<String>,
    private val startFailed: String,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    fun LazyItemScope.Item() {
        Button(
            onClick = {
                if (recording.value) {
                    // stop() runs directly in the click handler and returns the saved file. Only
                    // the Snackbar needs a coroutine, because showSnackbar suspends.
                    val saved = recorder.stop()
                    scope.launch { snackbar.showSnackbar(savedMessage.format(saved.name)) }
                } else if (Permissions.hasLocation(context)) {
                    diagnosticsScreenBegin(recorder, scope, note, snackbar, startFailed)
                } else {
                    // Notification permission is left out of this request, so only the other
                    // recording permissions are asked for. Only location is checked before
                    // starting.
                    launcher.launch(Permissions.recordingPermissions().filter { it != "android.permission.POST_NOTIFICATIONS" }.toTypedArray())
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp),
        ) {
            // The label reads recording, so it switches between start and stop whenever that state
            // changes.
            Text(
                text = stringResource(if (recording.value) R.string.diag_stop else R.string.diag_start),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}
