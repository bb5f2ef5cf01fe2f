package se.selronex.takt.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.diag.TraceRecorder

/**
 * Clears each recorder error and shows its message in the Snackbar.
 */
internal class ErrorSnackbarCollector(
    private val recorder: TraceRecorder,
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Cleared first, because showSnackbar suspends until the Snackbar is dismissed or
        // replaced.
        recorder.clearError()
        snackbar.showSnackbar(value)
    }
}
