/*
 * Lists the rows from HistoryViewModel in a scaffold with a back arrow and a snackbar host. Race
 * rows only open their detail. A session row swiped from end to start calls the local delete,
 * which asks the model to hide the session and then shows a snackbar offering Undo; only a press
 * of that action calls undoDelete. The swipe state always refuses to settle, so a row leaves only
 * when the model's list drops it.
 */
package se.selronex.takt.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import se.selronex.takt.R

/**
 * Past sessions and races, newest first. A session swiped away is hidden at once and deleted
 * unless Undo on the snackbar is pressed before [HistoryViewModel] commits it; races open their
 * result and are not deleted from here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    onSessionClick: (Long) -> Unit,
    onRaceClick: (Long) -> Unit,
    onBack: () -> Unit,
    viewModel: HistoryViewModel,
) {
    // Recomposes the list on every emission of the model's rows.
    val rows by viewModel.rows.collectAsState()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // Tied to this composition, so leaving the screen cancels a pending snackbar, and undoDelete
    // is then never called for it.
    val scope = rememberCoroutineScope()

    fun delete(id: Long) {
        viewModel.requestDelete(id)
        scope.launch {
            // Suspends until the snackbar is dismissed or its action is pressed; one started while
            // another is showing waits its turn, so each delete gets its own Undo.
            val result = snackbar.showSnackbar(
                context.getString(R.string.history_deleted),
                actionLabel = context.getString(R.string.history_undo),
            )
            // A timeout or a swipe-away of the snackbar leaves the delete requested.
            if (result == SnackbarResult.ActionPerformed) viewModel.undoDelete(id)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.history_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.history_back))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (rows.isEmpty()) {
            // Drawn over the empty LazyColumn, which is still composed below it with no items.
            Text(stringResource(R.string.history_empty), Modifier.padding(padding).padding(16.dp))
        }
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by the row's key keeps each remembered swipe state with its own row as others
            // are hidden or restored, rather than with a position in the list.
            items(rows, key = { it.key }) { row ->
                when (row) {
                    is HistoryRow.Race -> RaceRow(row.race, onClick = { onRaceClick(row.race.id) })
                    is HistoryRow.Session -> {
                        // The swipe is never confirmed: the row leaves the list because the model
                        // hides it, and a row brought back by Undo must not return swiped away.
                        val swipe = rememberSwipeToDismissBoxState(confirmValueChange = {
                            if (it == SwipeToDismissBoxValue.EndToStart) delete(row.session.id)
                            false
                        })
                        // Only the end-to-start swipe is offered, with nothing drawn behind the
                        // row while it moves.
                        SwipeToDismissBox(swipe, backgroundContent = {}, enableDismissFromStartToEnd = false) {
                            SessionRow(row.session, onClick = { onSessionClick(row.session.id) })
                        }
                    }
                }
            }
        }
    }
}
