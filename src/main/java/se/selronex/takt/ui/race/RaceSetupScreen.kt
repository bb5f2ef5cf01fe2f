/*
 * Collects the setup state and the currently published race from RaceSetupViewModel and renders
 * erg checkboxes, a distance-or-time goal, countdown chips and a start button. Each control writes
 * straight back through a view model setter, and the form redraws from the resulting state. Start
 * passes the view model a callback that asks RecordingController to run the race. On success a
 * local flag is set, and an effect navigates on only once a race that is not DONE is published. A
 * failed start shows an error and leaves the button usable.
 */
package se.selronex.takt.ui.race

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.record.RecordingController
import se.selronex.takt.ui.piece.DurationField
import se.selronex.takt.ui.piece.NumberField
import se.selronex.takt.ui.piece.RangeText
import se.selronex.takt.ui.piece.SetupState

/**
 * Race setup: pick the ergs, the goal and the countdown, then start. The race screen opens
 * once the service publishes the new race, since it leaves at once while there is none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RaceSetupScreen(onStartRace: () -> Unit, onBack: () -> Unit, viewModel: RaceSetupViewModel) {
    val state by viewModel.state.collectAsState()
    val race by viewModel.race.collectAsState()
    val context = LocalContext.current
    // Updated state, so the effect below calls the newest onStartRace without restarting when the
    // caller passes a new lambda.
    val currentOnStartRace by rememberUpdatedState(onStartRace)
    // Set once the start was accepted; a DONE race still published from before is not the new one.
    var started by remember { mutableStateOf(false) }
    // Set when start returns false. The next successful attempt clears it, since both flags are
    // written from the same result.
    var failed by remember { mutableStateOf(false) }

    // Keyed on started and the race phase, so the effect re-runs whenever either changes. Example:
    // a DONE race from an earlier session is still published, so started = true alone does nothing
    // until a race with another phase replaces it.
    LaunchedEffect(started, race?.phase) {
        if (started && race != null && race?.phase != RacePhase.DONE) currentOnStartRace()
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.race_setup_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.race_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.race_pick_ergs), style = MaterialTheme.typography.titleMedium)
            // With no saved ergs this hint replaces the list, and the need-two warning below stays
            // hidden, so only one message shows.
            if (state.ergs.isEmpty()) Text(stringResource(R.string.race_no_ergs))
            state.ergs.forEach { erg ->
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .toggleable(erg.address in state.selected, role = Role.Checkbox) { viewModel.toggle(erg.address) }
                        .testTag(RaceSetupTags.ERG_PREFIX + erg.address),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row handles the toggle, so the box itself takes no clicks.
                    Checkbox(checked = erg.address in state.selected, onCheckedChange = null)
                    Text(erg.name, modifier = Modifier.padding(start = 12.dp))
                }
            }
            // The warning only appears once there are ergs to choose from and enoughErgs is false.
            if (state.ergs.isNotEmpty() && !state.enoughErgs) {
                Text(stringResource(R.string.race_need_two), color = MaterialTheme.colorScheme.error)
            }

            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Pairs each goal kind with its label. Index i and count 2 give the first and last
                // buttons their rounded outer shapes.
                listOf(true to R.string.race_goal_distance, false to R.string.race_goal_time).forEachIndexed { i, (distance, label) ->
                    SegmentedButton(
                        selected = state.goalIsDistance == distance,
                        onClick = { viewModel.setGoalIsDistance(distance) },
                        shape = SegmentedButtonDefaults.itemShape(i, 2),
                    ) { Text(stringResource(label)) }
                }
            }
            // Only the chosen goal kind's field is shown; the other value stays in state
            // untouched.
            if (state.goalIsDistance) {
                NumberField(
                    value = state.distanceMeters,
                    label = stringResource(R.string.race_distance),
                    onChange = viewModel::setDistanceMeters,
                    isError = state.distanceMeters?.let { it !in SetupState.DISTANCE_RANGE } ?: true,
                    errorMessage = RangeText.meters(SetupState.DISTANCE_RANGE.first, SetupState.DISTANCE_RANGE.last),
                )
            } else {
                val range = SetupState.TIME_SECONDS_RANGE
                DurationField(
                    seconds = state.timeSeconds,
                    label = stringResource(R.string.race_time),
                    onChange = viewModel::setTimeSeconds,
                    isError = state.timeSeconds?.let { it !in range } ?: true,
                    errorText = RangeText.duration(range.first, range.last),
                    onMalformedChange = viewModel::setTimeMalformed,
                )
            }

            Text(stringResource(R.string.race_countdown), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per entry in COUNTDOWNS; the selected chip is the one equal to the
                // state's countdownSeconds.
                RaceSetupState.COUNTDOWNS.forEach { seconds ->
                    FilterChip(
                        selected = state.countdownSeconds == seconds,
                        onClick = { viewModel.setCountdown(seconds) },
                        label = { Text(stringResource(R.string.race_countdown_seconds, seconds)) },
                    )
                }
            }

            if (failed) Text(stringResource(R.string.race_start_failed), color = MaterialTheme.colorScheme.error)
            Button(
                onClick = {
                    val ok = viewModel.start { addresses, goal, countdown ->
                        RecordingController.startRace(context, addresses, goal, countdown)
                    }
                    failed = !ok
                    started = ok
                },
                enabled = state.canStart() && !started,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag(RaceSetupTags.START),
            ) { Text(stringResource(R.string.race_start)) }
        }
    }
}
