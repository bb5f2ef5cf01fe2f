/*
 * Gathers the recorder state and display settings from RowViewModel as Compose state and lays out
 * the live row screen, with a side button column in landscape and a bottom button row in portrait.
 * A 250 ms clock feeds the time-based fields, and the current pager page is saved so a recreation
 * returns to it. Stop works once: it asks the view model to stop, and an effect then waits for the
 * finished recording and passes its session id to onSessionSelected. Piece either opens setup or,
 * while a piece is in play, asks before abandoning it.
 */
package se.selronex.takt.ui.row

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import se.selronex.takt.R
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.ui.ImmersiveSystemBars
import se.selronex.takt.ui.settings.rememberBatteryExempt
import se.selronex.takt.ui.theme.rememberRowPalette

// How often the clock that remaining times count against moves.
private const val CLOCK_TICK_MILLIS = 250L

// How long the "hold to stop" hint stays after a plain tap on Stop.
private const val HINT_MILLIS = 2000L

/**
 * The live row screen: the pages of live fields (tiles, focus, and the stroke or force pages),
 * the status line above them, the page dots, the Row/Pause, Piece and hold-to-Stop buttons, the
 * battery banner and the start flash. The screen stays on while recording.
 *
 * Piece sets up a piece, or offers to abandon the one in play. Once a stop has ended the
 * recording, the saved session's id, or null when nothing was kept, goes to [onSessionSelected].
 */
@Composable
fun RowScreen(
    onStartPiece: () -> Unit,
    onSessionSelected: (Long?) -> Unit,
    viewModel: RowViewModel,
) {
    // These five stay State objects rather than delegates because the tile and focus builders
    // below take the State itself and read it there.
    val recorderState = viewModel.state.collectAsState()
    val layout = viewModel.layout.collectAsState()
    val unit = viewModel.unit.collectAsState()
    val accents = viewModel.rowAccents.collectAsState()
    val focusField = viewModel.focusField.collectAsState()
    val rowTheme by viewModel.rowTheme.collectAsState()
    val boost by viewModel.brightnessBoost.collectAsState()
    val forceUnit by viewModel.forceUnit.collectAsState()
    val bannerDismissed by viewModel.batteryBannerDismissed.collectAsState()
    val state = recorderState.value
    val palette = rememberRowPalette(rowTheme, accents.value)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // The hold lasts only while the session records. Once it stops, KeepScreenOn leaves
    // composition and releases its hold and any brightness boost.
    if (state.session == SessionState.RECORDING) KeepScreenOn(boost)
    ImmersiveSystemBars()

    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks every CLOCK_TICK_MILLIS while the screen is composed, so time-based values redraw four
    // times a second; the loop ends when the effect is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            delay(CLOCK_TICK_MILLIS)
            nowMillis = System.currentTimeMillis()
        }
    }

    // Kept as MutableState so the tile content and the buttons can set these flags directly.
    val sheetOpen = remember { mutableStateOf(false) }
    val hintVisible = remember { mutableStateOf(false) }
    var stopping by remember { mutableStateOf(false) }
    var abandonAsked by remember { mutableStateOf(false) }
    val currentOnSessionSelected by rememberUpdatedState(onSessionSelected)
    // Once the stop has ended the recording, its final state says which session was kept.
    LaunchedEffect(stopping) {
        // Nothing here sets stopping back to false, so the session id is sent at most once per
        // screen instance. While stopping is false the effect does nothing.
        if (stopping) currentOnSessionSelected(finishedRecording(viewModel).sessionId)
    }
    // The effect restarts only when the value changes, so the hint hides HINT_MILLIS after it
    // first appears, not after the latest tap.
    LaunchedEffect(hintVisible.value) {
        if (hintVisible.value) {
            delay(HINT_MILLIS)
            hintVisible.value = false
        }
    }

    // The page survives a recreation; the pages themselves follow the session's source.
    val pages = RowPage.forSource(state.source)
    val savedPage = rememberSaveable { mutableIntStateOf(0) }
    // Clamping covers a saved page past the end when the source now has fewer pages: a saved page
    // 3 with only two pages opens page 1.
    val pagerState = rememberPagerState(initialPage = savedPage.intValue.coerceAtMost(pages.size - 1)) { pages.size }
    // Copies every page change into the saveable counter, which is what a recreation restores.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { page -> savedPage.intValue = page }
    }

    val exempt by rememberBatteryExempt()
    // Remembered per view model, so these references stay the same across recompositions instead
    // of being new lambdas each time.
    val dismissBanner = remember(viewModel) { viewModel::dismissBatteryBanner }
    val abandon = remember(viewModel) { viewModel::abandon }
    val row = remember(viewModel) { viewModel::row }
    // None and Done mean no piece is in play, so Piece opens setup; any other piece state asks
    // before abandoning.
    val onPiece = {
        if (state.piece == PieceState.None || state.piece == PieceState.Done) {
            onStartPiece()
        } else {
            abandonAsked = true
        }
    }
    // The guard makes repeated taps a no-op once stopping is set, and setting stopping starts the
    // effect that waits for the kept session.
    val onStop = {
        if (!stopping) {
            viewModel.stopRecording()
            stopping = true
        }
    }
    // Landscape gets shorter buttons, tighter padding and smaller text, because the buttons sit in
    // a 160 dp side column.
    val buttonHeight = if (landscape) 56.dp else 72.dp
    val padding = if (landscape) PaddingValues(8.dp) else PaddingValues(horizontal = 8.dp, vertical = 12.dp)
    val textSize = if (landscape) 18.sp else 22.sp

    Box(Modifier.fillMaxSize().background(palette.background)) {
        Column(Modifier.fillMaxSize().displayCutoutPadding().statusBarsPadding().navigationBarsPadding()) {
            // The banner shows until it is dismissed, and only while exempt is false.
            if (!bannerDismissed && !exempt) {
                Row(
                    Modifier.fillMaxWidth().background(palette.accent.copy(alpha = 0.2f)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.row_battery_banner), Modifier.weight(1f), color = palette.value)
                    TextButton(onClick = dismissBanner) { Text(stringResource(R.string.row_battery_dismiss), color = palette.accent) }
                }
            }
            RowStatus(state, palette)
            Row(Modifier.weight(1f)) {
                Column(Modifier.weight(1f)) {
                    // The tile and focus slots get builder functions that are invoked at once. The
                    // rate and its colour are worked out here from the same state and clock as the
                    // tiles.
                    RowPager(
                        page = pagerState,
                        pages = pages,
                        tiles = { RowScreenTilesContent(palette, nowMillis, viewModel, sheetOpen, layout, recorderState, unit, accents)() },
                        focus = { RowScreenFocusContent(palette, nowMillis, viewModel, focusField, recorderState, unit, accents)() },
                        profiles = viewModel.profiles(),
                        forceProfiles = viewModel.forceProfiles(),
                        peakForceLbs = state.lastPeakForceLbs,
                        forceUnit = forceUnit,
                        rate = FieldFormat.value(Field.RATE, state, unit.value, nowMillis),
                        rateColor = fieldValueColor(Field.RATE, state, targetPosition(Field.RATE, state), accents.value, palette, nowMillis),
                        palette = palette,
                        modifier = Modifier.weight(1f),
                    )
                    PageDots(pages.size, pagerState.currentPage, palette)
                }
                // The buttons appear in exactly one place: the side column in landscape and the
                // bottom row otherwise.
                if (landscape) {
                    Column(
                        Modifier.width(160.dp).fillMaxHeight().padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        BottomBarButtons(
                            rowButton(state), row, onPiece, onStop, stopping, landscape, palette,
                            buttonHeight, padding, textSize, hintVisible, Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }
            }
            if (!landscape) {
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BottomBarButtons(
                        rowButton(state), row, onPiece, onStop, stopping, landscape, palette,
                        buttonHeight, padding, textSize, hintVisible, Modifier.weight(1f),
                    )
                }
            }
        }
        // The hint floats over the content 104 dp above the bottom, on the background colour so
        // the fields behind it do not show through.
        if (hintVisible.value) {
            Text(
                stringResource(R.string.row_hold_to_stop),
                Modifier.align(Alignment.BottomCenter).padding(bottom = 104.dp).background(palette.background).padding(8.dp),
                color = palette.value,
                fontSize = 20.sp,
            )
        }
        // Drawn last in the Box, so the flash lies over everything else.
        StartFlash(events = viewModel.events, piece = state.piece, palette = palette)
    }

    val currentLayout = layout.value
    // The sheet needs a loaded layout; while layout is null, the open flag has no visible effect.
    if (sheetOpen.value && currentLayout != null) {
        LayoutSheet(
            layout = currentLayout,
            unit = unit.value,
            onCount = viewModel::setTileCount,
            onField = viewModel::setField,
            onDismiss = { sheetOpen.value = false },
        )
    }
    if (abandonAsked) {
        // Confirming closes the dialog before abandoning; cancel or dismiss only closes it.
        AlertDialog(
            onDismissRequest = { abandonAsked = false },
            title = { Text(stringResource(R.string.row_abandon_title)) },
            confirmButton = {
                TextButton(onClick = {
                    abandonAsked = false
                    abandon()
                }) { Text(stringResource(R.string.row_abandon_confirm)) }
            },
            dismissButton = { TextButton(onClick = { abandonAsked = false }) { Text(stringResource(R.string.row_abandon_cancel)) } },
        )
    }
}
