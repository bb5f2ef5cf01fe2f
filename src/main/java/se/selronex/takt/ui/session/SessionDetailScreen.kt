package se.selronex.takt.ui.session

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import se.selronex.takt.R
import se.selronex.takt.core.SessionSource

private const val DATE_PATTERN = "EEE d MMM HH:mm"

/**
 * One stored session: the top bar with back, the sections of [SessionDetailBody] as its body,
 * the delete confirmation, and Strava results as snackbars. [onStravaConnect] is offered on the
 * snackbar that asks to reconnect Strava; the screen closes through [onBack] once the session is
 * deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionDetailScreen(
    sessionId: Long,
    onBack: () -> Unit,
    onStravaConnect: () -> Unit,
    vm: SessionDetailViewModel,
    stravaVm: StravaViewModel,
) {
    val context = LocalContext.current
    val uiState = vm.state.collectAsState()
    val meta = vm.meta.collectAsState()
    val chart = vm.chart.collectAsState()
    val stravaState = stravaVm.state.collectAsState()
    val detail = (uiState.value as? DetailUiState.Loaded)?.detail
    val confirming = rememberSaveable(sessionId) { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val export = rememberExportActions(vm::loadExport)
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnStravaConnect by rememberUpdatedState(onStravaConnect)

    LaunchedEffect(vm) { vm.deleted.collect { currentOnBack() } }
    LaunchedEffect(stravaVm) {
        stravaVm.events.collect { event ->
            when (event) {
                StravaEvent.Uploaded -> snackbar.showSnackbar(context.getString(R.string.session_strava_uploaded))
                StravaEvent.AlreadyOnStrava -> snackbar.showSnackbar(context.getString(R.string.session_strava_already))
                StravaEvent.ReconnectNeeded -> {
                    val result = snackbar.showSnackbar(
                        context.getString(R.string.session_strava_failed_generic),
                        actionLabel = context.getString(R.string.session_strava_reconnect),
                    )
                    if (result == SnackbarResult.ActionPerformed) currentOnStravaConnect()
                }
                is StravaEvent.Failed -> snackbar.showSnackbar(stravaFailureText(context, event.failure))
            }
        }
    }

    if (confirming.value) {
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            title = { Text(stringResource(R.string.session_delete_title)) },
            text = { Text(stringResource(R.string.session_delete_message)) },
            confirmButton = {
                TextButton(onClick = { confirming.value = false; vm.delete() }) {
                    Text(stringResource(R.string.session_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming.value = false }) {
                    Text(stringResource(R.string.session_delete_cancel))
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    detail?.let {
                        Text(
                            Instant.ofEpochMilli(it.session.startMillis).atZone(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern(DATE_PATTERN, Locale.getDefault())),
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        SessionDetailBody(
            detail = detail,
            uiState = uiState,
            onBack = onBack,
            viewModel = vm,
            // The map is drawn only for a track with at least one position.
            renderMap = detail?.points.orEmpty().any { it.lat != null && it.lon != null },
            erg = detail?.session?.source == SessionSource.ERG,
            export = export,
            stravaVisible = true,
            confirming = confirming,
            strava = stravaVm,
            stravaState = stravaState,
            context = context,
            meta = meta,
            chart = chart,
        )(innerPadding)
    }
}
