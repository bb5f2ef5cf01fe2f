/*
 * Renders the live race screen from the race state that RaceViewModel exposes, along with its
 * brightness and theme flows. When that state becomes null, the screen leaves through onExit; when
 * it reaches DONE, it leaves through onDone with the race id, or onExit if there is no id. The
 * layout stacks a header (goal, clock, phase badge), the lanes sorted by position and the Go/Stop
 * buttons. In landscape the buttons move to a fixed-width column on the right. Stopping asks for
 * confirmation through a dialog, except while the race is still armed.
 */
package se.selronex.takt.ui.race

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import se.selronex.takt.R
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.RaceLaneState
import se.selronex.takt.record.RaceState
import se.selronex.takt.ui.ImmersiveSystemBars
import se.selronex.takt.ui.row.FieldFormat
import se.selronex.takt.ui.row.KeepScreenOn
import se.selronex.takt.ui.row.StartFlash
import se.selronex.takt.ui.theme.RowPalette
import se.selronex.takt.ui.theme.numeric
import se.selronex.takt.ui.theme.rememberRowPalette
import se.selronex.takt.ui.theme.StopRed

/** The fewest connected ergs for Go to be enabled. */
private const val MIN_CONNECTED = 2

/** Alpha of the Go button's background while it is disabled. */
private const val DISABLED_ALPHA = 0.12f

/** The most lanes that fit without scrolling. */
private const val FILL_LANES = 4

/** The size of the large status badge. */
private const val BADGE_SIZE = 22

/** What a lane shows when a value is missing. */
private const val NO_VALUE = "--"

/** The width of the button column in landscape. */
private val LANDSCAPE_BUTTON_COLUMN_WIDTH = 120.dp

/** Narrower inner padding for the buttons in landscape. */
private val LANDSCAPE_BUTTON_PADDING = PaddingValues(horizontal = 4.dp)

/**
 * The live screen of a race.
 */
@Composable
fun RaceScreen(onDone: (Long) -> Unit, onExit: () -> Unit, viewModel: RaceViewModel) {
    // A null race means there is no race to show, and the effect below exits the screen in that
    // case.
    val race by viewModel.race.collectAsState()
    val brightnessBoost by viewModel.brightnessBoost.collectAsState()
    val themeId by viewModel.rowTheme.collectAsState()
    val accentId by viewModel.rowAccents.collectAsState()
    val palette = rememberRowPalette(themeId, accentId)
    // Wrapping the callbacks lets the long-lived LaunchedEffect below always call the latest
    // lambdas without being restarted when the caller passes new ones.
    val currentOnDone by rememberUpdatedState(onDone)
    val currentOnExit by rememberUpdatedState(onExit)

    KeepScreenOn(brightnessBoost)
    ImmersiveSystemBars()

    val configuration = LocalConfiguration.current
    val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Saveable so an open confirmation dialog survives rotation, which also switches between the
    // portrait and landscape layouts.
    var confirmStop by rememberSaveable { mutableStateOf(false) }

    // Copied into a plain local so it can be smart-cast; the delegated `race` property cannot be.
    val current = race
    val phase = current?.phase
    val raceId = current?.raceId

    // Re-runs whenever the phase, the race id or the null-ness changes. For example, when the
    // phase goes from RUNNING to DONE with raceId 42, it calls onDone(42). DONE with no id falls
    // back to onExit.
    LaunchedEffect(phase, raceId, current == null) {
        if (current == null) {
            currentOnExit()
        } else if (current.phase == RacePhase.DONE) {
            current.raceId?.let { currentOnDone(it) } ?: currentOnExit()
        }
    }

    // Closes any open dialog once the race leaves RUNNING and COUNTDOWN, so a race that finishes
    // while the dialog is up does not leave it over the DONE state.
    LaunchedEffect(phase) {
        if (phase != RacePhase.RUNNING && phase != RacePhase.COUNTDOWN) confirmStop = false
    }

    // Disabled when there is no race or it is DONE, so back then falls through to the default
    // handling. While armed, back stops and exits at once; in any other phase it only opens the
    // confirmation.
    BackHandler(enabled = current != null && phase != RacePhase.DONE) {
        if (phase == RacePhase.ARMED) {
            viewModel.stop()
            currentOnExit()
        } else {
            confirmStop = true
        }
    }

    // The effects and back handler are declared above this early return so they still run while
    // the state is null; here only a blank background is drawn.
    val state = current ?: run {
        Box(Modifier.fillMaxSize().background(palette.background))
        return
    }

    // Unlike the back handler, this does not call onExit when armed; any navigation comes from the
    // effect above reacting to the new state.
    fun onStop() {
        if (state.phase == RacePhase.ARMED) viewModel.stop() else confirmStop = true
    }

    // Only the confirm button stops the race; dismissing or cancelling just clears the flag.
    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmStop = false
                        viewModel.stop()
                    },
                ) { Text(stringResource(R.string.race_stop_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmStop = false }) { Text(stringResource(R.string.race_stop_cancel)) }
            },
            title = { Text(stringResource(R.string.race_stop_title)) },
        )
    }

    Box(Modifier.fillMaxSize().background(palette.background)) {
        if (landscape) {
            Row(
                modifier =
                Modifier.fillMaxSize()
                    .displayCutoutPadding()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight gives this column all the width the fixed button column leaves.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    RaceScreenContent(state, palette)
                    Lanes(state, palette, viewModel, Modifier.weight(1f))
                }
                Column(
                    modifier =
                    Modifier.width(LANDSCAPE_BUTTON_COLUMN_WIDTH)
                        .fillMaxHeight()
                        .padding(8.dp)
                        .testTag(RaceScreenTags.BUTTONS),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The weighted modifier makes each visible button share the column's height.
                    // While armed, Go and Stop each get half of it.
                    RaceButtons(state, palette, true, viewModel::go, ::onStop, Modifier.weight(1f).fillMaxWidth())
                }
            }
        } else {
            Column(
                modifier =
                Modifier.fillMaxSize()
                    .displayCutoutPadding()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            ) {
                RaceScreenContent(state, palette)
                Lanes(state, palette, viewModel, Modifier.weight(1f))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp).testTag(RaceScreenTags.BUTTONS),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Here the same weight splits the row's width equally between the visible
                    // buttons.
                    RaceButtons(state, palette, false, viewModel::go, ::onStop, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The race screen's header, followed by a waiting hint while the race is armed.
 */
@Composable
internal fun RaceScreenContent(current: RaceState, palette: RowPalette) {
    // The hint uses the same two-connected rule that enables the Go button. For example, three
    // lanes with one connected show the hint and disable Go.
    Header(current, palette)
    // While armed, show the hint until at least two lanes are connected.
    if (current.phase == RacePhase.ARMED &&
        current.lanes.count { it.link == ErgLink.CONNECTED } < MIN_CONNECTED
    ) {
        Text(
            text = stringResource(R.string.race_waiting_hint),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            color = palette.warn,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun Header(race: RaceState, palette: RowPalette) {
    // The `when` covers every phase, pairing the badge text with its color.
    val (badge, badgeColor) = when (race.phase) {
        RacePhase.ARMED -> R.string.race_armed to palette.accent
        RacePhase.COUNTDOWN -> R.string.race_countdown to palette.warn
        RacePhase.RUNNING -> R.string.race_running to palette.gps
        RacePhase.DONE -> R.string.race_done to palette.label
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier =
        Modifier.fillMaxWidth()
            .background(palette.background)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The weighted column takes the remaining width, so the badge keeps its natural width at
        // the end.
        Column(Modifier.weight(1f)) {
            Text(
                RaceFormat.goal(race.goal),
                style = MaterialTheme.typography.labelMedium,
                color = palette.label,
                maxLines = 1,
            )
            Text(
                FieldFormat.formatTime(race.elapsedMillis),
                style = MaterialTheme.typography.headlineMedium.merge(MaterialTheme.typography.numeric),
                color = palette.value,
                maxLines = 1,
                modifier = Modifier.testTag(RaceScreenTags.CLOCK),
            )
        }
        Text(
            stringResource(badge).uppercase(),
            color = badgeColor,
            fontWeight = FontWeight.Bold,
            fontSize = BADGE_SIZE.sp,
            maxLines = 1,
            modifier = Modifier.testTag(RaceScreenTags.BADGE),
        )
    }
}

@Composable
private fun Lanes(race: RaceState, palette: RowPalette, viewModel: RaceViewModel, modifier: Modifier) {
    // The lanes are sorted by position.
    val lanes = race.lanes.withIndex().sortedBy { (_, lane) -> lane.snapshot.position }
    // Up to FILL_LANES lanes share the height; more scroll.
    val fitInPlace = lanes.size <= FILL_LANES

    Box(modifier.fillMaxWidth()) {
        Column(
            modifier =
            if (fitInPlace) {
                Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)
            } else {
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            lanes.forEach { (index, lane) ->
                LaneItem(
                    lane = lane,
                    race = race,
                    palette = palette,
                    laneColor = palette.laneColor(index),
                    fitInPlace = fitInPlace,
                    modifier = if (fitInPlace) Modifier.weight(1f) else Modifier,
                )
            }
        }

        // During the countdown the start flash gets the countdown's end time.
        val pieceState =
            if (race.phase == RacePhase.COUNTDOWN) PieceState.Armed(race.countdownEndsAt) else PieceState.None
        // Drawn after the column inside the Box, so it sits on top of the lanes.
        StartFlash(events = viewModel.events, piece = pieceState, palette = palette)
    }
}

@Composable
private fun LaneItem(
    lane: RaceLaneState,
    race: RaceState,
    palette: RowPalette,
    laneColor: Color,
    fitInPlace: Boolean,
    modifier: Modifier,
) {
    // A gap of 0.4 m gives null and no gap text; a gap of 12.6 m gives 13 through roundToInt.
    val s = lane.snapshot
    // Below half a metre the gap rounds to 0 and is not shown.
    val gap =
        s.gapM.takeIf { it >= 0.5 }?.let { meters ->
            stringResource(R.string.race_gap, meters.roundToInt())
        }
    LaneRow(
        position = s.position,
        name = lane.name,
        distance = FieldFormat.formatDistance(s.distanceM),
        pace = FieldFormat.formatSplit(s.paceSec),
        rate = s.strokeRate?.toString() ?: NO_VALUE,
        gap = gap,
        finish = s.finishMillis?.let(RaceFormat::time),
        falseStart = s.falseStart,
        link = lane.link,
        kind = lane.kind,
        palette = palette,
        laneColor = laneColor,
        armed = race.phase == RacePhase.ARMED,
        modifier = modifier,
        adaptive = fitInPlace,
    )
}

@Composable
private fun RaceButtons(
    race: RaceState,
    palette: RowPalette,
    landscape: Boolean,
    onGo: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier,
) {
    // Landscape uses smaller minimum heights and text to fit the narrow button column.
    val minHeight = if (landscape) 48.dp else 72.dp
    val textSize = if (landscape) 20.sp else 24.sp
    // Lane link states are counted on every recomposition, so Go becomes enabled as soon as a
    // second erg connects.
    val connected = race.lanes.count { it.link == ErgLink.CONNECTED }

    // Go appears only while armed, and Stop in every phase except DONE, so a finished race shows
    // no buttons.
    if (race.phase == RacePhase.ARMED) {
        Button(
            onClick = onGo,
            modifier = modifier.heightIn(min = minHeight).testTag(RaceScreenTags.GO),
            enabled = connected >= MIN_CONNECTED,
            shape = MaterialTheme.shapes.large,
            colors =
            ButtonDefaults.buttonColors(
                containerColor = palette.accent,
                contentColor = palette.background,
                disabledContainerColor = palette.label.copy(alpha = DISABLED_ALPHA),
                disabledContentColor = palette.label,
            ),
            contentPadding = if (landscape) LANDSCAPE_BUTTON_PADDING else ButtonDefaults.ContentPadding,
        ) {
            RaceGoButtonContent(landscape, textSize)
        }
    }

    if (race.phase != RacePhase.DONE) {
        Button(
            onClick = onStop,
            modifier = modifier.heightIn(min = minHeight).testTag(RaceScreenTags.STOP),
            shape = MaterialTheme.shapes.large,
            colors =
            ButtonDefaults.buttonColors(
                containerColor = StopRed,
                contentColor = Color.White,
            ),
            contentPadding = if (landscape) LANDSCAPE_BUTTON_PADDING else ButtonDefaults.ContentPadding,
        ) {
            // The icon has no content description because the Stop label follows it.
            Icon(Icons.Filled.Stop, null, modifier = Modifier.size(if (landscape) 24.dp else 28.dp))
            Text(
                stringResource(R.string.race_stop),
                fontSize = textSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/** Content of the race's go button: a play icon and the label on one line. */
@Composable
internal fun RowScope.RaceGoButtonContent(landscape: Boolean, textSize: TextUnit) {
    // Decorative, since the label beside it already names the action.
    Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(if (landscape) 24.dp else 28.dp),
    )
    // softWrap is off and lines are capped at one, so the label does not wrap within the 120 dp
    // landscape column.
    Text(
        text = stringResource(R.string.race_go),
        fontSize = textSize,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
    )
}
