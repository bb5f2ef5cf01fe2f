/*
 * Shows one stored race from RaceDetailViewModel's state flow: nothing while loading, a not-found
 * message, or the goal, a ranking table and a progress chart once loaded. Delete goes through a
 * confirmation dialog whose open flag survives recreation. Confirming calls viewModel.delete, and
 * the screen leaves through onBack only when the view model's deleted flow emits, not on the tap
 * itself. RaceDetailContent builds the ranking header and rows, and RankRow lays each line out as
 * weighted cells with a wider name column.
 */
package se.selronex.takt.ui.race

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.data.RaceDetail
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.ui.row.FieldFormat
import se.selronex.takt.ui.theme.numeric
import se.selronex.takt.ui.theme.rememberRowPalette

/** What a lane shows for a value it has not got. */
private const val NO_VALUE = "--"

/**
 * A finished race: its goal, the lanes ranked by place with their figures, and the progress
 * chart. Delete asks first, then leaves through [onBack].
 *
 * @param raceId the race shown; [viewModel] is keyed to it.
 * @param onOpenSettings nothing on this screen opens settings; kept for the destination's call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RaceDetailScreen(
    raceId: Long,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: RaceDetailViewModel,
) {
    val state by viewModel.state.collectAsState()
    // rememberUpdatedState lets the long-lived collector below call the newest onBack without
    // being restarted when the caller passes a new lambda.
    val currentOnBack by rememberUpdatedState(onBack)
    // Keyed by raceId, so a pending confirmation resets if another race is shown, and it survives
    // rotation.
    var confirmDelete by rememberSaveable(raceId) { mutableStateOf(false) }

    // Runs for as long as this view model is in use; each emission of deleted navigates back, so
    // leaving waits on the delete rather than on the tap.
    LaunchedEffect(viewModel) { viewModel.deleted.collect { currentOnBack() } }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.delete() }) {
                    Text(stringResource(R.string.race_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.race_delete_cancel)) }
            },
            title = { Text(stringResource(R.string.race_delete_title)) },
            text = { Text(stringResource(R.string.race_delete_message)) },
        )
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.race_detail_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.race_back))
                    }
                },
                actions = {
                    // Only a stored race can be deleted.
                    if (state is RaceDetailUiState.Loaded) {
                        IconButton(onClick = { confirmDelete = true }, modifier = Modifier.testTag(RaceDetailTags.DELETE)) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.race_delete))
                        }
                    }
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.fillMaxWidth().padding(padding).padding(16.dp)
        // Loading draws nothing. Only Loaded gets a scroll, since the ranking and chart can be
        // taller than the screen.
        when (val s = state) {
            RaceDetailUiState.Loading -> Unit
            RaceDetailUiState.NotFound -> Text(stringResource(R.string.race_not_found), modifier)
            is RaceDetailUiState.Loaded -> RaceDetailContent(s.detail, modifier.verticalScroll(rememberScrollState()))
        }
    }
}

@Composable
private fun RaceDetailContent(detail: RaceDetail, modifier: Modifier) {
    val type = MaterialTheme.typography
    // Lane colours as on the race screen, in the app's light or dark.
    val palette = rememberRowPalette(RowTheme.SYSTEM, true)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            RaceFormat.goal(detail.race.goalType, detail.race.goalValue),
            style = type.headlineSmall.merge(type.numeric),
        )
        Text(stringResource(R.string.race_section_ranking), style = type.titleMedium)
        // The pace column is per 1000 m when every lane is a bike, per 500 m when none is.
        val bikes = detail.lanes.count { it.kind == ErgKind.BIKE.name }
        // 0 is checked first, so an empty lane list gets the per-500 m header. Example: three
        // lanes with one bike give bikes = 1, which is neither 0 nor 3, so the mixed header is
        // used; with all three lanes bikes, the count equals lanes.size and the per-1000 m header
        // is used.
        val paceHeader = when (bikes) {
            0 -> R.string.race_avg_pace
            detail.lanes.size -> R.string.race_avg_pace_1000
            else -> R.string.race_avg_pace_mixed
        }
        // The header's first cell is empty because the rows put the place there; its seven cells
        // line up with the seven cells of each lane row.
        RankRow(
            listOf(
                "",
                stringResource(R.string.race_name),
                stringResource(R.string.race_time),
                stringResource(R.string.race_distance),
                stringResource(paceHeader),
                stringResource(R.string.race_avg_rate),
                stringResource(R.string.race_strokes),
            ),
            type.labelMedium,
            Modifier,
        )
        // The dao gives the lanes in order of place.
        detail.lanes.forEach { lane ->
            val falseStart = if (lane.falseStart) " · " + stringResource(R.string.race_false_start) else ""
            // A lane with no finish time or no rate shows NO_VALUE. A false start is appended to
            // the name, so the widest cell carries it.
            RankRow(
                listOf(
                    stringResource(R.string.race_rank, lane.position),
                    lane.name + falseStart,
                    lane.finishMillis?.let(RaceFormat::time) ?: NO_VALUE,
                    FieldFormat.formatDistance(lane.distanceM),
                    FieldFormat.formatSplit(lane.avgPaceSec),
                    lane.avgRate?.toString() ?: NO_VALUE,
                    lane.strokes.toString(),
                ),
                type.bodyMedium.merge(type.numeric),
                Modifier.testTag(RaceDetailTags.ROW),
            )
        }
        Text(stringResource(R.string.race_section_progress), style = type.titleMedium)
        // chartLanes gives each lane a colour from palette.laneColor, so the chart uses the race
        // screen's lane colours.
        RaceProgressChart(RaceDetailViewModel.chartLanes(detail, palette::laneColor))
    }
}

/** One line of the ranking, read as one; the name takes the most room. */
@Composable
private fun RankRow(cells: List<String>, style: TextStyle, modifier: Modifier) {
    // Merging descendants makes a screen reader read the whole row as one item; the empty block
    // adds no further semantics.
    Row(modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Index 1 is the name column, weighted 2.5 against 1 for the others. With seven cells the
        // name gets 2.5/8.5 of the width, and maxLines 2 lets a long name or a false-start tag
        // wrap once.
        cells.forEachIndexed { i, text ->
            Text(text, Modifier.weight(if (i == 1) 2.5f else 1f), style = style, maxLines = 2)
        }
    }
}
