/*
 * Draws the settings screen and sends every change straight to the view model, redrawing from its
 * state and sensor range flows. Picking a rower address starts a connection, but only once its
 * permissions are held. The address is parked in pendingErgAddress, and connectPending finishes
 * the connection either at once or from the permission result callback. The address must be set
 * before connectPending is called, because that function reads it and then clears it. Checks for
 * saved sensors run through the view model only while the screen is resumed, Bluetooth permission
 * is held, the picker is closed and nothing is being recorded.
 */
package se.selronex.takt.ui.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import se.selronex.takt.BuildConfig
import se.selronex.takt.R
import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.hr.ScannedDevice
import se.selronex.takt.record.RecordingController
import se.selronex.takt.settings.AUDIO_INTERVAL_OPTIONS
import se.selronex.takt.settings.DEMO_RATE_RANGE
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.ui.Permissions
import kotlin.math.roundToInt

/** Fields the audio cues can speak. */
private val AUDIO_FIELD_OPTIONS = listOf(Field.RATE, Field.SPLIT, Field.HEART_RATE)

/**
 * Maps a spoken field to its label. Only RATE and SPLIT have their own branches, so HEART_RATE and
 * any other field reach the else branch and get the heart rate label.
 */
private fun audioFieldLabel(field: Field): Int =
    when (field) {
        Field.RATE -> R.string.settings_field_rate
        Field.SPLIT -> R.string.settings_field_split
        else -> R.string.settings_field_heart_rate
    }

/**
 * There is no else branch, so this when must cover every RowTheme entry. A new entry will not
 * compile until it gets a label here.
 */
private fun rowThemeLabel(theme: RowTheme): Int =
    when (theme) {
        RowTheme.DARK -> R.string.settings_row_theme_dark
        RowTheme.LIGHT -> R.string.settings_row_theme_light
        RowTheme.SYSTEM -> R.string.settings_row_theme_system
    }

/** Label for the rate window: one stroke, or two. */
private fun rateWindowLabel(window: Int): Int =
    if (window == 1) {
        // Used only when the window is exactly 1.
        R.string.settings_rate_per_stroke
    } else {
        // Any other window, such as 0 or 3, gets the two-stroke label.
        R.string.settings_rate_two_strokes
    }

/**
 * The settings screen: sensors, recording, display, audio, demo source, diagnostics and
 * about. Every control writes straight through [viewModel]; there is nothing to save.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onDiagnostics: () -> Unit,
    onLicence: () -> Unit,
    onErgTest: () -> Unit = {},
    viewModel: SettingsViewModel,
    scan: () -> Flow<ScannedDevice> = { emptyFlow() },
    connectErg: (Context, String) -> Boolean = { context, address ->
        RecordingController.connectErg(context, address)
    },
    disconnectErg: (Context) -> Unit = RecordingController::disconnectErg,
    stravaShown: Boolean = false,
) {
    // Collected as Compose state, so each new settings value recomposes the screen and every
    // control reads its current value from here.
    val state by viewModel.state.collectAsState()
    // Passed only to SensorsSection, which shows which saved sensors are currently in range.
    val inRange by viewModel.inRange.collectAsState()
    // Used for the permission checks, the connect and disconnect calls and for starting the
    // battery settings activity.
    val context = LocalContext.current
    // The lifecycle of the current owner, used below so that range tracking runs only while the
    // screen is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Drives both the battery row's text and its switch. The switch never changes this value
    // itself; it only opens the system settings.
    val ignoring by rememberBatteryExempt()

    // Opening the picker shows the sheet, stops range tracking by turning scanning false, and
    // triggers a new check of the Bluetooth permissions.
    var pickerOpen by remember { mutableStateOf(false) }

    // Scanning for saved sensors needs the Bluetooth permissions; whether they are held is
    // re-checked below, since they can be granted or revoked outside the app.
    val blePermissions = remember { Permissions.bluetoothPermissions() }
    // May be empty; toggleErg treats an empty list as needing no request and connects straight
    // away.
    val ergPermissions = remember { Permissions.ergPermissions() }
    // Starts from a live check. It is refreshed in the permission callback and by the
    // LaunchedEffect keyed on pickerOpen.
    var hasBle by remember { mutableStateOf(Permissions.hasAll(context, blePermissions)) }

    // A rower connection waits here while its permissions are asked for; it goes ahead once
    // they are granted, and is dropped with a message if they are not.
    val scope = rememberCoroutineScope()
    // Remembered so the same host survives recomposition; both connection failure messages are
    // shown through it.
    val snackbar = remember { SnackbarHostState() }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the coroutines launched from callbacks below.
    val connectFailed = stringResource(R.string.home_erg_connect_failed)
    val bluetoothNeeded = stringResource(R.string.home_bluetooth_needed)
    // The address of the rower waiting for a connection, kept between toggleErg and the permission
    // result; null means nothing is waiting.
    var pendingErgAddress by remember { mutableStateOf<String?>(null) }

    // Reads and clears the pending address before connecting. A second call therefore does
    // nothing, and a null address returns at once. A false result from connectErg shows the
    // failure snackbar.
    fun connectPending() {
        val address = pendingErgAddress ?: return
        pendingErgAddress = null
        if (!connectErg(context, address)) {
            scope.launch { snackbar.showSnackbar(connectFailed) }
        }
    }

    // The result map holds one entry per requested permission. The dialog can change which
    // Bluetooth permissions are held, so hasBle is recomputed before the rower request is judged.
    val ergLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { results: Map<String, Boolean> ->
            hasBle = Permissions.hasAll(context, blePermissions)
            // Judged from the returned map, not from a fresh check, so every rower permission must
            // have been granted in this dialog.
            if (Permissions.allGranted(results, ergPermissions)) {
                connectPending()
            } else {
                // Cleared so that a later grant, such as from a different request, cannot connect
                // to this stale address.
                pendingErgAddress = null
                scope.launch { snackbar.showSnackbar(bluetoothNeeded) }
            }
        }

    // Re-checked whenever the picker opens or closes.
    LaunchedEffect(pickerOpen) { hasBle = Permissions.hasAll(context, blePermissions) }

    // Tapping the rower that is connected now disconnects it. Tapping any other rower parks its
    // address and then connects. For example, with rower A connected, tapping A disconnects it,
    // while tapping B sets the pending address to B and starts connectPending or the permission
    // request.
    fun toggleErg(device: SavedDevice) {
        if (state.ergConnection?.address == device.address) {
            disconnectErg(context)
        } else {
            pendingErgAddress = device.address
            // With no permissions to ask for, or all already held, the connection goes ahead
            // without a dialog.
            if (ergPermissions.isEmpty() || Permissions.hasAll(context, ergPermissions)) {
                connectPending()
            } else {
                // The connection is finished by the launcher callback above, once the user
                // answers.
                ergLauncher.launch(ergPermissions)
            }
        }
    }

    // Saved sensors are looked for only while this screen is resumed, the permissions are
    // held, the picker is closed and nothing is being recorded.
    val scanning = hasBle && !pickerOpen && !state.recording
    // Keyed on the boolean, so the effect restarts whenever scanning changes. When scanning turns
    // false, the running repeatOnLifecycle is cancelled along with its trackRange. For example,
    // opening the picker sets scanning to false and stops tracking until the picker closes.
    LaunchedEffect(scanning) {
        if (scanning) {
            // Suspends until the effect is cancelled. trackRange runs each time the screen
            // reaches RESUMED and is cancelled when it drops below that.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.trackRange()
            }
        }
    }

    // The content padding from the Scaffold keeps the scrolling column clear of the top bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.settings_back),
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (pickerOpen) {
            // Sensors already saved are marked as saved. listOfNotNull leaves the heart rate
            // sensor out when none is saved.
            SensorPickerSheet(
                scan = scan,
                saved = listOfNotNull(state.hr) + state.ergs,
                onPick = {
                    viewModel.pick(it)
                    pickerOpen = false
                },
                onDismiss = { pickerOpen = false },
            )
        }

        // One scrolling column holds every section, so the whole screen scrolls as a single list.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
        ) {
            SectionHeader(stringResource(R.string.settings_section_sensors))
            // When a saved rower is forgotten while connected, it is disconnected first and only
            // then removed through forgetErg.
            SensorsSection(
                state = state,
                inRange = inRange,
                onForgetStrap = viewModel::forgetStrap,
                onForgetErg = { address ->
                    if (state.ergConnection?.address == address) disconnectErg(context)
                    viewModel.forgetErg(address)
                },
                onRenameErg = viewModel::renameErg,
                onToggleErg = ::toggleErg,
                onAdd = { pickerOpen = true },
            )
            // Whether the system exempts the app from battery optimisation; the switch opens
            // the system setting.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_battery)) },
                supportingContent = {
                    Text(
                        stringResource(
                            if (ignoring) R.string.settings_battery_unrestricted else R.string.settings_battery_restricted,
                        ),
                    )
                },
                trailingContent = {
                    Switch(
                        checked = ignoring,
                        onCheckedChange = {
                            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        },
                    )
                },
            )

            SectionHeader(stringResource(R.string.settings_section_recording))
            // The arguments are the title, the current value, the setter and an optional hint.
            SwitchRow(R.string.settings_auto_pause, state.autoPause, viewModel::setAutoPause, R.string.settings_auto_pause_hint)
            // The rate readout spans one stroke or two.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_rate_smoothing)) },
                supportingContent = {
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The 2 passed to itemShape must match the size of this list. Adding a
                        // window value would mean changing it here and in rateWindowLabel.
                        listOf(1, 2).forEachIndexed { index, window ->
                            SegmentedButton(
                                selected = state.rateWindow == window,
                                onClick = { viewModel.setRateWindow(window) },
                                shape = SegmentedButtonDefaults.itemShape(index, 2),
                                label = { Text(stringResource(rateWindowLabel(window))) },
                            )
                        }
                    }
                },
            )
            // A plain on/off setting with a hint, written straight through the view model.
            SwitchRow(R.string.settings_erg_program, state.ergProgram, viewModel::setErgProgram, R.string.settings_erg_program_hint)
            SwitchRow(R.string.settings_erg_log, state.ergLog, viewModel::setErgLog, R.string.settings_erg_log_hint)
            SectionHeader(stringResource(R.string.settings_section_display))
            // Each choice group gets its own padded column so the title sits 8 dp above its button
            // row.
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.settings_speed_unit))
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // One button per SpeedUnit entry, shaped by its index and the entry count. KMH
                    // gets the km/h label and every other unit gets the m/s label.
                    SpeedUnit.entries.forEachIndexed { index, unit ->
                        SegmentedButton(
                            selected = state.speedUnit == unit,
                            onClick = { viewModel.setSpeedUnit(unit) },
                            shape = SegmentedButtonDefaults.itemShape(index, SpeedUnit.entries.size),
                            label = { Text(stringResource(if (unit == SpeedUnit.KMH) R.string.settings_unit_kmh else R.string.settings_unit_mps)) },
                        )
                    }
                }
            }
            HorizontalDivider()
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.settings_force_unit))
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Unlike the other groups, the button text comes from the unit's own label
                    // property rather than a string resource.
                    ForceUnit.entries.forEachIndexed { index, unit ->
                        SegmentedButton(
                            selected = state.forceUnit == unit,
                            onClick = { viewModel.setForceUnit(unit) },
                            shape =
                                SegmentedButtonDefaults.itemShape(
                                    index,
                                    ForceUnit.entries.size,
                                ),
                            label = { Text(unit.label) },
                        )
                    }
                }
            }
            HorizontalDivider()
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.settings_row_theme))
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // One button per RowTheme entry, labelled through rowThemeLabel.
                    RowTheme.entries.forEachIndexed { index, theme ->
                        SegmentedButton(
                            selected = state.rowTheme == theme,
                            onClick = { viewModel.setRowTheme(theme) },
                            shape =
                                SegmentedButtonDefaults.itemShape(index, RowTheme.entries.size),
                            label = { Text(stringResource(rowThemeLabel(theme))) },
                        )
                    }
                }
            }
            // Neither this switch nor the brightness switch has a hint line, so both show as
            // single-line rows.
            SwitchRow(R.string.settings_row_accents, state.rowAccents, viewModel::setRowAccents)
            SwitchRow(R.string.settings_brightness, state.brightnessBoost, viewModel::setBrightnessBoost)

            SectionHeader(stringResource(R.string.settings_section_audio))
            // The master switch for spoken cues. Turning it off hides the options below it, apart
            // from the start sounds switch, which is always shown.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_audio)) },
                trailingContent = { Switch(state.audioEnabled, { viewModel.setAudioEnabled(it) }) },
            )
            SwitchRow(R.string.settings_start_sounds, state.startSounds, viewModel::setStartSounds)
            // Hiding these options writes nothing, so the stored interval and field choices stay
            // as they were.
            if (state.audioEnabled) {
                SwitchRow(R.string.settings_announce_splits, state.announceSplits, viewModel::setAnnounceSplits)
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(stringResource(R.string.settings_audio_every))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A chip is selected only when its value equals the stored interval. A
                        // stored value that is not among the options leaves every chip unselected.
                        AUDIO_INTERVAL_OPTIONS.forEach { strokes ->
                            FilterChip(
                                selected = state.audioEveryStrokes == strokes,
                                onClick = { viewModel.setAudioEveryStrokes(strokes) },
                                label = { Text(stringResource(R.string.settings_audio_strokes, strokes)) },
                            )
                        }
                    }
                    Text(stringResource(R.string.settings_audio_fields))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Several fields can be on at once; each chip toggles its field's
                        // membership in the set.
                        AUDIO_FIELD_OPTIONS.forEach { field ->
                            FilterChip(
                                selected = field in state.audioFields,
                                onClick = { viewModel.toggleAudioField(field) },
                                label = { Text(stringResource(audioFieldLabel(field))) },
                            )
                        }
                    }
                }
            }

            SectionHeader(stringResource(R.string.settings_section_demo))
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_demo_source)) },
                supportingContent = { Text(stringResource(R.string.settings_demo_source_hint)) },
                trailingContent = { Switch(state.demoSource, { viewModel.setDemoSource(it) }) },
            )
            // The rate slider and stand-still switch are only shown while the demo source is on.
            if (state.demoSource) {
                // Keyed on the saved rate, so the local drag value resets whenever the stored rate
                // changes, for example after release saves a new value.
                var demoRate by remember(state.demoRate) { mutableFloatStateOf(state.demoRate.toFloat()) }
                // If the range were 20..30, steps would be 9, giving 11 stops at 20, 21 and so on
                // up to 30. Rounding on release then only removes float error.
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // Shows the rounded drag value, so the number follows the thumb before
                    // anything is saved.
                    Text(stringResource(R.string.settings_demo_rate, demoRate.roundToInt()))
                    // Saved on release, not on every step of the drag.
                    Slider(
                        value = demoRate,
                        onValueChange = { demoRate = it },
                        onValueChangeFinished = { viewModel.setDemoRate(demoRate.roundToInt()) },
                        valueRange = DEMO_RATE_RANGE.first.toFloat()..DEMO_RATE_RANGE.last.toFloat(),
                        // Ticks strictly between the ends, one per whole rate.
                        steps = DEMO_RATE_RANGE.last - DEMO_RATE_RANGE.first - 1,
                        modifier = Modifier.testTag("demoRate"),
                    )
                }
                // Shown only while the demo source is on, like the slider above.
                SwitchRow(R.string.settings_demo_still, state.demoStill, viewModel::setDemoStill)
            }

            SectionHeader(stringResource(R.string.settings_section_diagnostics))
            // Navigation only; the diagnostics screen is opened through the caller's callback.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_diagnostics)) },
                modifier = Modifier.clickable(onClick = onDiagnostics),
            )
            HorizontalDivider()
            // onErgTest defaults to an empty lambda, so unless the caller supplies one, the row is
            // clickable but does nothing.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_erg_test)) },
                modifier =
                    Modifier
                        .clickable(onClick = onErgTest)
                        .testTag("ergTest"),
            )

            SectionHeader(stringResource(R.string.settings_section_about))
            // The Strava row is only present when the caller asks for it; disconnecting clears the
            // stored tokens.
            if (stravaShown) {
                // The row offers only disconnection; when no account is connected, it shows the
                // status text with no button.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.settings_strava)) },
                    supportingContent = {
                        Text(
                            stringResource(
                                if (state.stravaConnected) R.string.settings_strava_connected else R.string.settings_strava_not_connected,
                            ),
                        )
                    },
                    trailingContent = {
                        if (state.stravaConnected) {
                            // Passed as a function reference, so the button writes straight
                            // through the view model like every other control.
                            TextButton(onClick = viewModel::disconnectStrava) {
                                Text(stringResource(R.string.settings_strava_disconnect))
                            }
                        }
                    },
                )
                HorizontalDivider()
            }
            // The version name comes from build configuration, not from resources.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_version)) },
                supportingContent = {
                    Text(BuildConfig.VERSION_NAME)
                },
            )
            // Divides the version row from the licence row.
            HorizontalDivider()
            // Opens the licence screen through the caller's callback.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_licence)) },
                modifier = Modifier.clickable(onClick = onLicence),
            )
        }
    }
}

/** A setting that is on or off, with an optional line explaining it. */
@Composable
private fun SwitchRow(title: Int, checked: Boolean, onCheckedChange: (Boolean) -> Unit, hint: Int? = null) {
    // A null hint gives a null supportingContent, so the row has a single line. The doubled braces
    // in the let build the composable lambda that ListItem expects.
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = hint?.let { { Text(stringResource(it)) } },
        trailingContent = { Switch(checked, onCheckedChange) },
    )
}

/**
 * A primary-coloured label with 24 dp above it, which separates each section from the rows before
 * it.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 4.dp),
    )
}
