/*
 * Draws the workout editor from the view model's state: a name field, one card per step, an
 * add-step button and a save button, plus delete in the top bar for stored workouts. Edits go
 * straight to WorkoutEditorViewModel calls that name a step by its current list index, while
 * malformed rest input is reported by the step's editor id. Save and delete run in a coroutine,
 * and the screen goes back only when they return true.
 */
package se.selronex.takt.ui.workout

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import se.selronex.takt.R
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.ui.piece.DurationField
import se.selronex.takt.ui.piece.QUICK_REST_SECONDS
import se.selronex.takt.ui.piece.QuickPicks
import se.selronex.takt.ui.piece.targetLine

/**
 * Workout editor: the name, the steps in order with their rests, and save. A step is added or
 * edited on the piece screen ([onAddStep], [onEditStep] with its index); the result comes back
 * through [consumeStepResults]. Save and delete go back once they succeed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkoutEditorScreen(
    viewModel: WorkoutEditorViewModel,
    onBack: () -> Unit,
    onAddStep: () -> Unit,
    onEditStep: (Int) -> Unit,
) {
    // Collecting the state flow recomposes the screen on each change, and the name, the step list
    // and the save-enabled flag are all read from this one value.
    val state by viewModel.state.collectAsState()
    // The scope belongs to this composition, so a save or delete still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.workout_editor_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.workout_back))
                    }
                },
                actions = {
                    // A new workout has nothing stored to delete.
                    if (!viewModel.isNew) {
                        // onBack runs only when deleteWorkout returns true; on false the editor
                        // stays open.
                        IconButton(onClick = { scope.launch { if (viewModel.deleteWorkout()) onBack() } }) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.workout_delete))
                        }
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The name field is the first item and sends every keystroke to setName; its shown
            // value comes back through state.name.
            item {
                OutlinedTextField(
                    value = state.name,
                    onValueChange = viewModel::setName,
                    label = { Text(stringResource(R.string.workout_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Keyed by the editor id, so a row's rest field follows its step through moves.
            itemsIndexed(state.entries, key = { _, entry -> entry.id }) { index, entry ->
                StepCard(viewModel, index, entry, last = index == state.entries.lastIndex, onEdit = { onEditStep(index) })
            }
            // This button only navigates to the piece screen. The new step arrives later through
            // the view model, not through this callback.
            item {
                OutlinedButton(onClick = onAddStep, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                    Text(stringResource(R.string.workout_add_step))
                }
            }
            // The button is disabled while state.canSave is false. Like delete, it goes back only
            // when save returns true.
            item {
                Button(
                    onClick = { scope.launch { if (viewModel.save()) onBack() } },
                    enabled = state.canSave,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text(stringResource(R.string.workout_save)) }
            }
        }
    }
}

/** One step: its piece, target and metronome (tap to edit), a menu to move or delete it, and its rest. */
@Composable
private fun StepCard(
    viewModel: WorkoutEditorViewModel,
    index: Int,
    entry: EditorStep,
    last: Boolean,
    onEdit: () -> Unit,
) {
    // entry pairs the step with a stable editor id. The step holds the piece spec, target,
    // metronome mode and rest shown below.
    val step = entry.step
    // Every card carries the same test tag, so tests find steps by counting the nodes that have
    // it.
    Card(modifier = Modifier.fillMaxWidth().testTag(WorkoutEditorTags.STEP)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only this text column is clickable, and its weight fills the space left of the
                // menu button. A tap on the menu or on the rest controls therefore does not open
                // the step editor.
                Column(
                    Modifier
                        .weight(1f)
                        .clickable(onClickLabel = stringResource(R.string.workout_step_detail), onClick = onEdit),
                ) {
                    // Step numbers are shown one-based: the card at index 0 reads as step 1.
                    Text(stringResource(R.string.workout_step_title, index + 1), style = MaterialTheme.typography.labelLarge)
                    Text(step.spec.label(), style = MaterialTheme.typography.titleMedium)
                    // targetLine returns null for a step without a target, and then no target line
                    // is drawn.
                    targetLine(step.spec.target)?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // Every metronome mode other than OFF shows the same note; the mode itself is
                    // not named.
                    if (step.metronome != MetronomeMode.OFF) {
                        Text(stringResource(R.string.workout_metronome_on), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // first and last hide the move entries that would go past either end of the list.
                // The callbacks capture the index from this composition.
                StepMenu(
                    first = index == 0,
                    last = last,
                    onMoveUp = { viewModel.moveUp(index) },
                    onMoveDown = { viewModel.moveDown(index) },
                    onDelete = { viewModel.delete(index) },
                )
            }
            // Quick picks label each rest as minutes and zero-padded seconds: 90 becomes "1:30"
            // and 5 becomes "0:05". A pick and a valid typed value both go to setRest by index.
            QuickPicks(QUICK_REST_SECONDS, step.restSeconds, { "%d:%02d".format(it / 60, it % 60) }) {
                viewModel.setRest(index, it)
            }
            // Unparseable input is reported against entry.id rather than the index, because the id
            // stays with the step when steps are moved or deleted.
            DurationField(
                seconds = step.restSeconds,
                label = stringResource(R.string.workout_rest_after),
                onChange = { viewModel.setRest(index, it) },
                onMalformedChange = { viewModel.setRestMalformed(entry.id, it) },
            )
        }
    }
}

/**
 * Overflow menu for one step card. Whether it is open is local to each card and is not kept in the
 * view model.
 */
@Composable
private fun StepMenu(
    first: Boolean,
    last: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDelete: () -> Unit,
) {
    // The flag is remembered per menu, so it starts closed again whenever the card re-enters
    // composition.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, stringResource(R.string.workout_more))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (!first) {
                DropdownMenuItem(text = { Text(stringResource(R.string.workout_move_up)) }, onClick = { open = false; onMoveUp() })
            }
            if (!last) {
                DropdownMenuItem(text = { Text(stringResource(R.string.workout_move_down)) }, onClick = { open = false; onMoveDown() })
            }
            // Delete is offered for every step, even a sole one. Each item closes the menu before
            // calling out.
            DropdownMenuItem(text = { Text(stringResource(R.string.workout_delete_step)) }, onClick = { open = false; onDelete() })
        }
    }
}
