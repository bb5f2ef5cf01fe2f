/*
 * Builds the home screen from the view model's flows and sends each tap on the row button, a
 * workout chip or the erg card down one of three paths: resume the running session, start an erg
 * session, or ask for recording permissions and start on water. A start only sets `starting`. Two
 * LaunchedEffects watch that value: one finishes the start once the recorder reports RECORDING, by
 * handing over any held workout and navigating, and the other drops the start after a timeout. Erg
 * connections go through launchConnect, which stores the address in pendingErg and then connects
 * either at once or after the permission launcher returns; beginConnect reads that address and
 * clears it. The private composables below draw buttons, the card, chips and the workout list from
 * the values they are given.
 */
package se.selronex.takt.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import se.selronex.takt.R
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.record.ErgConnection
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.StopResult
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.ui.Permissions
import se.selronex.takt.ui.history.SessionRow

// Passed to onWorkout to author a new workout.
private const val NEW_WORKOUT_ID = 0L

// If the recorder never reaches RECORDING the screen would stay disabled, so a pending
// start is dropped after this long.
private const val START_TIMEOUT_MILLIS = 5000L

/**
 * The home screen: the row button (which resumes a session in progress), the erg card,
 * the race and workout entry points, the status chips and the recent sessions.
 *
 * Starting on water asks for the recording permissions first; a coarse-only grant, a
 * denial or a GPS switch left off is reported in a snackbar that can open the settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onRow: () -> Unit,
    onHistory: () -> Unit,
    onSettings: () -> Unit,
    onCoach: () -> Unit,
    onRace: () -> Unit,
    onSession: (Long) -> Unit,
    onWorkout: (Long) -> Unit,
    viewModel: HomeViewModel,
    onBackToRace: () -> Unit = {},
    // Opened instead of onRow when a bare erg session starts.
    onErgStarted: () -> Unit = onRow,
    startRecording: (Context) -> Unit = RecordingController::start,
    isGpsEnabled: (Context) -> Boolean = Permissions::isGpsEnabled,
    startErg: (Context, String) -> Boolean = { context, address ->
        RecordingController.start(context, SessionSource.ERG, address)
    },
    connectErg: (Context, String) -> Boolean = RecordingController::connectErg,
    disconnectErg: (Context) -> Unit = RecordingController::disconnectErg,
) {
    val context = LocalContext.current
    val recorder by viewModel.state.collectAsState()
    val strap by viewModel.strapName.collectAsState()
    val recent by viewModel.recent.collectAsState()
    val attached by viewModel.attached.collectAsState()
    val workouts by viewModel.workouts.collectAsState()
    val ergs by viewModel.ergs.collectAsState()
    val ergUsed by viewModel.ergLastUsed.collectAsState()
    val race by viewModel.race.collectAsState()
    val erg by viewModel.ergConnection.collectAsState()
    // Keeps the connection only while its link is CONNECTED. A connection that is still
    // connecting, or in any other state, counts as no erg for starting a session, although `erg`
    // itself is still shown on the card.
    val ergLink = erg?.takeIf { it.link == ErgLink.CONNECTED }
    val ergOn = ergLink != null
    // A race counts as active in every phase except DONE, and as inactive when there is no race.
    // The second read needs `!!` because a delegated property can't be smart cast.
    val raceActive = race != null && race!!.phase != RacePhase.DONE

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Decides whether the row button resumes or starts a session, and is one of the keys the start
    // effect waits on.
    val recording = recorder.session == SessionState.RECORDING
    // The source a start was requested for; cleared once the recorder is recording or
    // the start times out.
    var starting by remember { mutableStateOf<SessionSource?>(null) }
    // While true, the row button shows a spinner and the erg card and every start entry point are
    // disabled.
    val busy = starting != null
    // Starting is blocked while a start is pending, during a race, and while an attached
    // workout sits on a stopped session with no erg connection.
    val canBegin = !busy && (!attached || recorder.session != SessionState.STOPPED || erg != null) && !raceActive

    // Resolved here during composition because stringResource is composable, while the permission
    // callbacks and coroutines that show these messages are not.
    val needPrecise = stringResource(R.string.home_location_needed)
    val needAnyLocation = stringResource(R.string.home_location_off)
    val needPreciseToast = stringResource(R.string.home_precise_needed)
    val openSettings = stringResource(R.string.home_open_settings)
    val discardedMsg = stringResource(R.string.home_discarded)
    val needBluetooth = stringResource(R.string.home_bluetooth_needed)
    val ergFailedMsg = stringResource(R.string.home_erg_connect_failed)
    // Set while the GPS-off snackbar is up; the row screen waits until it's gone.
    var locationAside by remember { mutableStateOf(false) }
    // The workout to start once the session is recording.
    var startWorkout by remember { mutableStateOf<Workout?>(null) }
    var showErgSheet by remember { mutableStateOf(false) }
    // The erg to connect to once the erg permissions are granted.
    var pendingErg by remember { mutableStateOf<String?>(null) }
    // Handles the answer to the recording permission request that a water start makes. A location
    // grant starts recording. Any other answer drops the start and points the user to the app's
    // settings.
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (Permissions.isLocationGranted(grants)) {
                // Set before the recorder is started so that both effects below track this start
                // from the moment it exists.
                starting = SessionSource.WATER
                startRecording(context)
                // Recording has already been started at this point; a GPS switch left off is only
                // reported, not treated as a failure.
                if (!isGpsEnabled(context)) {
                    locationAside = true
                    // locationAside becomes false again only when showSettingsSnackbar returns,
                    // after the snackbar is dismissed or its action has opened the location
                    // settings. Until then neither effect acts on the pending start.
                    scope.launch {
                        showSettingsSnackbar(snackbar, needAnyLocation, openSettings, context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        locationAside = false
                    }
                }
            } else {
                // Nothing will start, so a workout held for this start must not carry over to a
                // later one.
                startWorkout = null
                // A coarse-only grant gets its own message; a full denial gets the general
                // location message.
                val message = if (Permissions.isOnlyCoarseGranted(grants)) needPreciseToast else needPrecise
                scope.launch { showSettingsSnackbar(snackbar, message, openSettings, context, appSettingsIntent(context)) }
            }
        }
    // May be empty; launchConnect then connects directly without launching this request.
    val ergPerms = Permissions.ergPermissions()
    val ergPermLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (Permissions.allGranted(grants, ergPerms)) {
                // The pending address is passed as getter and setter lambdas because the helper
                // functions sit outside this composable and can't reach its state directly.
                beginConnect(connectErg, context, viewModel, scope, { pendingErg }, { pendingErg = it }, snackbar, ergFailedMsg)
            } else {
                // Cleared so the address isn't left pending; beginConnect returns early when
                // nothing is pending.
                pendingErg = null
                scope.launch { showSettingsSnackbar(snackbar, needBluetooth, openSettings, context, appSettingsIntent(context)) }
            }
        }

    if (showErgSheet) {
        // The last used erg first.
        val sheetErgs = ergs.sortedByDescending { it.address == ergUsed }
        ErgChooserSheet(
            sheetErgs,
            { device ->
                showErgSheet = false
                // The sheet is closed before the connect, so the permission dialog or a failure
                // snackbar is not shown over it.
                launchConnect(ergPerms, ergPermLauncher, { pendingErg }, { pendingErg = it }, connectErg, context, viewModel, scope, snackbar, ergFailedMsg, device.address)
            },
            { showErgSheet = false },
        )
    }

    // Once the recorder is recording, start any pending workout and open the row screen.
    LaunchedEffect(starting, recording, locationAside) {
        // All three conditions are needed: a start requested from this screen, a recorder that is
        // recording, and no GPS snackbar on screen.
        if (starting != null && recording && !locationAside) {
            // Both values are copied before being cleared, because the rest of the block still
            // needs them.
            val source = starting
            val pickedWorkout = startWorkout
            // Clearing this ends the spinner. It also changes the timeout effect's key, which
            // cancels that effect's delay so it never fires for this start.
            starting = null
            // The workout is handed to the view model only now, once the session is recording.
            if (pickedWorkout != null) viewModel.startWorkout(pickedWorkout)
            startWorkout = null
            // A bare erg session opens onErgStarted; anything else the row screen.
            if (source == SessionSource.ERG && pickedWorkout == null) onErgStarted() else onRow()
        }
    }
    // ...unless it never does: drop the pending start, and say so for an erg.
    LaunchedEffect(starting, locationAside) {
        // Each change of either key restarts this effect. Example: a GPS snackbar that stays up
        // for 4 s pauses the timer, and the full 5000 ms then counts from its dismissal. When the
        // start effect clears `starting`, the delay is cancelled.
        if (starting != null && !locationAside) {
            delay(START_TIMEOUT_MILLIS)
            // Read again after the delay to decide whether the timed-out start was an erg start.
            val source = starting
            starting = null
            startWorkout = null
            // A water start that times out is dropped without any message.
            if (source == SessionSource.ERG) scope.launch { snackbar.showSnackbar(ergFailedMsg) }
        }
    }
    // A stop that discarded the session says so.
    LaunchedEffect(viewModel) {
        // Collects for as long as this screen is composed and restarts only for a different view
        // model. Each snackbar runs in its own coroutine because showSnackbar suspends until
        // dismissed, which would otherwise hold up the collection.
        viewModel.stopEvents.collect { result ->
            if (result == StopResult.Discarded) scope.launch { snackbar.showSnackbar(discardedMsg) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    TextButton(
                        onClick = onCoach,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.home_coach)) }
                    TextButton(
                        onClick = onSettings,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.home_settings)) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Called only from branches where ergOn is true, so ergLink is non-null there. The
            // lambdas let beginErg set `starting` and clear the held workout.
            val beginOnErg = {
                beginErg(startErg, context, viewModel, scope, { starting = it }, { startWorkout = null }, snackbar, ergFailedMsg, ergLink!!.address)
            }
            RowHero(
                recording = recording,
                onErg = ergOn,
                starting = busy,
                enabled = canBegin,
                onClick = {
                    if (recording) {
                        // A session is already recording, so this only reopens the row screen and
                        // starts nothing new.
                        onRow()
                    } else if (ergOn && ergLink != null) {
                        // An erg start asks for no location permission; its result is handled in
                        // beginErg.
                        beginOnErg()
                    } else {
                        // The water start continues in the permLauncher callback once the user has
                        // answered.
                        permLauncher.launch(Permissions.recordingPermissions())
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // One saved erg connects directly; several open the chooser.
            if (ergs.isNotEmpty() || erg != null) {
                // Uses its own condition rather than canBegin, so the attached-workout rule never
                // disables connecting or disconnecting.
                ErgCard(
                    ergs = ergs,
                    erg = erg,
                    enabled = !recording && !raceActive && !busy,
                    onConnect = {
                        if (ergs.size == 1) launchConnect(ergPerms, ergPermLauncher, { pendingErg }, { pendingErg = it }, connectErg, context, viewModel, scope, snackbar, ergFailedMsg, ergs[0].address)
                        else showErgSheet = true
                    },
                    onDisconnect = { disconnectErg(context) },
                )
            }
            // With no race running, the race button is hidden while recording.
            if (raceActive) {
                // A race in progress: the button only leads back to it.
                RaceHero(
                    back = true,
                    enabled = true,
                    onClick = onBackToRace,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else if (!recording) {
                // Uses the same condition as the row button, so a race can't be entered while a
                // start is pending.
                RaceHero(
                    back = false,
                    enabled = canBegin,
                    onClick = onRace,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The New button inside the row stays enabled whatever canBegin is; only the workout
            // chips follow it.
            WorkoutsRow(
                workouts = workouts,
                enabled = canBegin,
                onNew = { onWorkout(NEW_WORKOUT_ID) },
                onStart = { w ->
                    if (recording) {
                        // The session is already running, so the workout is applied at once with
                        // no start.
                        viewModel.startWorkout(w)
                        onRow()
                    } else if (ergOn) {
                        // Set before beginOnErg so that a failed start clears it through beginErg,
                        // and a successful one hands it to the view model in the start effect.
                        startWorkout = w
                        beginOnErg()
                    } else {
                        // Held until the recorder is recording.
                        startWorkout = w
                        // Held until the start effect runs. If the request is refused, the
                        // permLauncher callback clears it.
                        permLauncher.launch(Permissions.recordingPermissions())
                    }
                },
                onEdit = { w -> onWorkout(w.id) },
            )
            // The erg chip appears only for a CONNECTED link, never while still connecting.
            StatusChips(
                strap = strap,
                hrConnected = recorder.hrConnected,
                ergName = if (ergOn) erg?.name else null,
            )
            // The heading and list are left out entirely when there are no recent sessions.
            if (recent.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.home_recent),
                    style = MaterialTheme.typography.titleMedium,
                )
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    recent.forEach { row ->
                        SessionRow(row, { onSession(row.id) })
                    }
                }
            }
            // Always shown, even when the recent list is empty.
            OutlinedButton(
                onClick = onHistory,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.home_all_sessions)) }
        }
    }
}

/** Shows [message] with an [action] that opens the [settings] screen. */
private suspend fun showSettingsSnackbar(
    snackbar: SnackbarHostState,
    message: String,
    action: String,
    context: Context,
    settings: Intent,
) {
    // Suspends until the snackbar is dismissed or its action is tapped; the Long duration keeps it
    // up longer than the default.
    val result = snackbar.showSnackbar(message, actionLabel = action, duration = SnackbarDuration.Long)
    // Only the action opens settings; a dismissal just returns.
    if (result == SnackbarResult.ActionPerformed) context.startActivity(settings)
}

/** This app's page in the system settings. */
private fun appSettingsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

/** Remembers [address] as pending and connects now, or after the erg permissions are granted. */
private fun launchConnect(
    ergPerms: Array<String>,
    ergPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    getPending: () -> String?,
    setPending: (String?) -> Unit,
    connectErg: (Context, String) -> Boolean,
    context: Context,
    viewModel: HomeViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    ergFailedMsg: String,
    address: String,
) {
    // Stored first because beginConnect reads the address back through getPending, both on the
    // direct path and in the permission callback.
    setPending(address)
    // When no erg permissions are returned, the connect happens right here without a dialog.
    if (ergPerms.isEmpty()) {
        beginConnect(connectErg, context, viewModel, scope, getPending, setPending, snackbar, ergFailedMsg)
    } else {
        // The connect continues in ergPermLauncher's callback, which reads the address stored
        // above.
        ergPermLauncher.launch(ergPerms)
    }
}

/** Connects to the pending erg, if any, and clears it; a failure shows a snackbar. */
private fun beginConnect(
    connectErg: (Context, String) -> Boolean,
    context: Context,
    viewModel: HomeViewModel,
    scope: CoroutineScope,
    getPending: () -> String?,
    setPending: (String?) -> Unit,
    snackbar: SnackbarHostState,
    ergFailedMsg: String,
) {
    // Returns when nothing is pending, as happens when the address was already used or dropped.
    val address = getPending() ?: return
    // Cleared before connecting, so each stored address is used at most once, even when the
    // connect fails.
    setPending(null)
    if (connectErg(context, address)) {
        // The device is recorded as last used only when connectErg reports success.
        viewModel.markErgUsed(address)
    } else {
        // A failed connect leaves nothing pending, so the user has to tap Connect again.
        scope.launch { snackbar.showSnackbar(ergFailedMsg) }
    }
}

/** Starts an erg session; on failure the pending workout is dropped and a snackbar shown. */
private fun beginErg(
    startErg: (Context, String) -> Boolean,
    context: Context,
    viewModel: HomeViewModel,
    scope: CoroutineScope,
    setPending: (SessionSource?) -> Unit,
    clearWorkout: () -> Unit,
    snackbar: SnackbarHostState,
    ergFailedMsg: String,
    address: String,
) {
    // A true result marks the erg as used and records an ERG start, which the two effects then
    // finish or time out.
    if (startErg(context, address)) {
        viewModel.markErgUsed(address)
        setPending(SessionSource.ERG)
    } else {
        // On failure `starting` is never set, so no spinner appears. The held workout is dropped
        // so it can't attach to a later start.
        clearWorkout()
        scope.launch { snackbar.showSnackbar(ergFailedMsg) }
    }
}

/** The big row button: row, row on the erg, or resume; a spinner while a start is pending. */
@Composable
private fun RowHero(
    recording: Boolean,
    onErg: Boolean,
    starting: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resume uses the secondary container colors; every other start the default ones.
    val colors =
        if (recording) {
            // Resume is told apart from a new start by the secondary container colors.
            ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        } else {
            ButtonDefaults.buttonColors()
        }
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 112.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.large,
        colors = colors,
    ) {
        // The spinner replaces the icon and label for as long as a start is pending. Its onPrimary
        // color matches the default button colors used for starts.
        if (starting) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (recording) {
                    // A small dot in the secondary color marks a session in progress, in place of
                    // the play icon.
                    Box(Modifier.size(12.dp).background(MaterialTheme.colorScheme.secondary, CircleShape))
                } else {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                }
                // Resume takes precedence over the erg label, so a recording session reads as
                // resume even with an erg connected.
                Text(
                    text =
                        stringResource(
                            if (recording) {
                                R.string.home_resume
                            } else if (onErg) {
                                R.string.home_row_erg
                            } else {
                                R.string.home_row
                            },
                        ),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
        }
    }
}

/**
 * The erg link: Connect when nothing is linked, the connected erg with Disconnect, or a
 * spinner while connecting.
 */
@Composable
private fun ErgCard(
    ergs: List<SavedDevice>,
    erg: ErgConnection?,
    enabled: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    val card = MaterialTheme.shapes.large
    val line = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("ergCard"),
        shape = card,
        color = MaterialTheme.colorScheme.surface,
        border = line,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // `erg?.link` is null when there is no connection at all, which shows the Connect
            // button.
            when (erg?.link) {
                null -> {
                    Icon(Icons.Filled.FitnessCenter, contentDescription = null)
                    Text(
                        // One saved erg shows its name; several the generic label.
                        text = if (ergs.size == 1) ergs[0].name else stringResource(R.string.home_erg),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    Button(
                        onClick = onConnect,
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = enabled,
                    ) { Text(stringResource(R.string.home_erg_connect)) }
                }
                ErgLink.CONNECTED -> {
                    Icon(Icons.Filled.FitnessCenter, contentDescription = null)
                    Text(
                        text = stringResource(R.string.home_erg_connected, erg.name),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Follows the same enabled flag, so an erg can't be disconnected while
                    // recording, during a race or while a start is pending.
                    TextButton(
                        onClick = onDisconnect,
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = enabled,
                    ) { Text(stringResource(R.string.home_erg_disconnect)) }
                }
                else -> {
                    // Every other link state reads as connecting.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    Text(
                        text = stringResource(R.string.home_erg_connecting, erg.name),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** The race button: into a new race, or back to the one in progress. */
@Composable
private fun RaceHero(
    back: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tile = MaterialTheme.shapes.large
    // The new-race and back-to-race buttons share these colors; only the label differs.
    val resumeColors =
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    // The minimum height of 72 dp is smaller than the row button's 112 dp.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 72.dp).testTag("raceHero"),
        enabled = enabled,
        shape = tile,
        colors = resumeColors,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                Icons.Filled.EmojiEvents,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
            Text(
                text =
                    stringResource(
                        if (back) {
                            R.string.home_race_back
                        } else {
                            R.string.home_race
                        },
                    ),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
    }
}

/**
 * Produces one of three labels: no strap when the strap name is null, otherwise the strap's name
 * with a connected or disconnected wording chosen by `connected`. It is composable only because it
 * reads string resources.
 */
@Composable
internal fun strapLabel(
    strap: String?,
    connected: Boolean,
): String =
    strap?.let {
        if (connected) stringResource(R.string.home_strap_connected, it) else stringResource(R.string.home_strap_disconnected, it)
    } ?: stringResource(R.string.home_no_strap)

/** The strap and, when connected, the erg as read-only chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StatusChips(
    strap: String?,
    hrConnected: Boolean,
    ergName: String? = null,
) {
    // Read once so both chips take their colors from the same scheme.
    val scheme = MaterialTheme.colorScheme
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Readouts, not controls: the chips are disabled and colored through the disabled
        // slots; the heart turns the error color while heart rate is live.
        AssistChip(
            onClick = {},
            label = { Text(strapLabel(strap, hrConnected)) },
            enabled = false,
            leadingIcon = { Icon(Icons.Filled.Favorite, contentDescription = null) },
            colors =
                AssistChipDefaults.assistChipColors(
                    disabledContainerColor = scheme.surface,
                    disabledLabelColor = scheme.onSurface,
                    disabledLeadingIconContentColor = if (hrConnected) scheme.error else scheme.onSurfaceVariant,
                ),
            border = AssistChipDefaults.assistChipBorder(enabled = false, disabledBorderColor = scheme.outline),
        )
        // Only a non-null name adds this chip; the strap chip is always shown.
        if (ergName != null) {
            AssistChip(
                onClick = {},
                label = { Text(ergName) },
                enabled = false,
                leadingIcon = { Icon(Icons.Filled.FitnessCenter, contentDescription = null) },
                colors =
                    AssistChipDefaults.assistChipColors(
                        disabledContainerColor = scheme.surface,
                        disabledLabelColor = scheme.onSurface,
                        disabledLeadingIconContentColor = scheme.primary,
                    ),
                border = AssistChipDefaults.assistChipBorder(enabled = false, disabledBorderColor = scheme.outline),
            )
        }
    }
}

/** The saved workouts as chips after a button that authors a new one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WorkoutsRow(
    workouts: List<Workout>,
    enabled: Boolean,
    onNew: () -> Unit,
    onStart: (Workout) -> Unit,
    onEdit: (Workout) -> Unit,
) {
    // The heading and the New button are always present, even with no saved workouts.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.home_workouts),
            style = MaterialTheme.typography.titleMedium,
        )
        // FlowRow wraps the chips onto new lines when there are more than fit on one.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = onNew,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.home_workout_new))
            }
            // Each workout gets its own lambdas that close over it, so the chip never sees the
            // Workout itself.
            workouts.forEach { workout ->
                WorkoutChip(
                    name = workout.name,
                    enabled = enabled,
                    onStart = { onStart(workout) },
                    onEdit = { onEdit(workout) },
                )
            }
        }
    }
}

/** One saved workout: tap starts, long-press edits. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WorkoutChip(
    name: String,
    enabled: Boolean,
    onStart: () -> Unit,
    onEdit: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = AssistChipDefaults.shape
    val border = BorderStroke(1.dp, scheme.outline)
    // A Surface with combinedClickable is used because a chip needs both tap and long press. With
    // enabled false, both start and edit are disabled.
    Surface(
        modifier =
            Modifier
                .heightIn(min = 48.dp)
                .clip(shape)
                .combinedClickable(enabled = enabled, onClick = onStart, onLongClick = onEdit),
        shape = shape,
        color = scheme.surface,
        contentColor = scheme.onSurface,
        border = border,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Long names stay on a single line so the chips in the flow row keep the same height.
            Text(text = name, maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
    }
}
