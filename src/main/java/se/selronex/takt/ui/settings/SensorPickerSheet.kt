/*
 * Shows a bottom sheet that scans for Bluetooth sensors and lets the user pick one. Permission
 * state gates everything: until it is granted, the sheet offers a permission request or the app
 * settings; once granted, two effects start the scan and a delayed hint timer. Scan results are
 * merged into a device list that persists across retries, which are triggered by bumping an
 * attempt counter. A scan error swaps the status area for a retry view while devices already found
 * stay listed. Picked devices go to onPick, and saved addresses only mark their rows.
 */
package se.selronex.takt.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import se.selronex.takt.R
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.hr.ScanFailedException
import se.selronex.takt.hr.ScannedDevice
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.RecordingService
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.settings.SensorKind
import se.selronex.takt.ui.Permissions

/** Time without a find before the hint shows. */
private const val HINT_DELAY_MILLIS = 10_000L

/**
 * Maps a sensor kind to its row icon; every kind other than HEART_RATE gets the fitness icon.
 */
fun kindIcon(kind: SensorKind): ImageVector =
  if (kind == SensorKind.HEART_RATE) Icons.Filled.Favorite else Icons.Filled.FitnessCenter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorPickerSheet(
  scan: () -> Flow<ScannedDevice>,
  saved: List<SavedDevice>,
  onPick: (ScannedDevice) -> Unit,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // Kept in remember so the launcher request, hasAll and allGranted all use the same permission
  // array across recompositions.
  val permissions = remember { Permissions.bluetoothPermissions() }
  // The initial value reflects permissions granted earlier, so a returning user skips the request
  // view and scanning starts on first composition.
  var granted by remember { mutableStateOf(Permissions.hasAll(context, permissions)) }
  var devices by remember { mutableStateOf(listOf<ScannedDevice>()) }
  var failure by remember { mutableStateOf<Throwable?>(null) }
  var hintVisible by remember { mutableStateOf(false) }
  // Serves only as an effect key: incrementing it from the retry button restarts the scan effect.
  var attempt by remember { mutableIntStateOf(0) }

  // Requests the Bluetooth permissions.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
    granted = Permissions.allGranted(result, permissions)
    // If a recording is running when the permissions are granted, the service is asked to update
    // its type.
    if (
      granted &&
      RecordingController.state.value.session == SessionState.RECORDING
    ) {
      context.startService(
        RecordingService.intent(context, RecordingService.ACTION_REFRESH_TYPE),
      )
    }
  }

  // Keyed on both granted and attempt, so a change to either cancels the running collection and
  // starts a fresh scan; leaving composition also cancels it, ending the scan.
  LaunchedEffect(granted, attempt) {
    // No scan runs without permission; the effect reruns once the launcher sets granted to true.
    if (!granted) return@LaunchedEffect
    // Clearing the failure first swaps the retry view back to the searching row before the new
    // scan emits anything.
    failure = null
    // An error ends the collection and swaps the searching row for the retry view. Devices are
    // never cleared, so those found in earlier attempts stay listed, once each, and new ones are
    // appended.
    scan().catch { failure = it }.collect { devices = DeviceListMerger.merge(devices, it) }
  }

  // Shows the hint after a while.
  LaunchedEffect(granted) {
    // Keyed only on granted, so retries do not restart the timer; the hint becomes eligible 10 000
    // ms after permission and hintVisible is never reset afterwards.
    if (!granted) return@LaunchedEffect
    delay(HINT_DELAY_MILLIS)
    hintVisible = true
  }

  ModalBottomSheet(onDismissRequest = onDismiss) {
    Column(Modifier.navigationBarsPadding()) {
      Text(stringResource(R.string.sensor_title), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium)
      // The status area shows exactly one of three states, checked in order: missing permission,
      // scan failure, then searching.
      if (!granted) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // Tapping the explanation opens the app's settings page, as an alternative to the in-app
          // request behind the button.
          Text(
            stringResource(R.string.sensor_permission_needed),
            Modifier.clickable { Permissions.openAppSettings(context) },
            style = MaterialTheme.typography.bodyLarge,
          )
          Button(onClick = { launcher.launch(permissions) }) { Text(stringResource(R.string.sensor_grant)) }
        }
      } else if (failure != null) {
        // Copied to a local val because failure is a delegated var and cannot be smart-cast; the
        // local lets the when below read errorCode.
        val e = failure
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(
            when (e) {
              is ScanFailedException -> stringResource(R.string.sensor_scan_failed_code, e.errorCode)
              else -> stringResource(R.string.sensor_scan_failed)
            },
            style = MaterialTheme.typography.bodyLarge,
          )
          // Bumping attempt reruns the scan effect, which clears failure and brings back the
          // searching row.
          Button(onClick = { attempt++ }) { Text(stringResource(R.string.sensor_retry)) }
        }
      } else {
        Row(
          Modifier.padding(16.dp),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          CircularProgressIndicator(Modifier.size(24.dp))
          Text(stringResource(R.string.sensor_searching), style = MaterialTheme.typography.bodyLarge)
        }
        // No error, just nothing found yet.
        if (devices.isEmpty() && hintVisible) {
          Text(
            stringResource(R.string.sensor_hint),
            Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      // Placed outside the status branches, so devices found before a failure stay listed under
      // the retry view.
      LazyColumn {
        // Rows are keyed by address, and LazyColumn needs unique keys, so the list must hold each
        // address only once.
        items(devices, key = { it.address }) { dev ->
          val badgeText = when {
            // A null kind gets the unknown badge, and the icon below is skipped for it.
            dev.kind == null -> stringResource(R.string.sensor_kind_unknown)
            dev.kind == SensorKind.HEART_RATE -> stringResource(R.string.sensor_kind_strap)
            else -> stringResource(R.string.sensor_kind_rhythm)
          }
          // Being saved only adds a label; picking a saved device calls onPick the same way as
          // picking a new one.
          val isSaved = saved.any { it.address == dev.address }
          Row(
            Modifier
              .fillMaxWidth()
              .clickable { onPick(dev) }
              .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            dev.kind?.let { kind ->
              Icon(
                kindIcon(kind),
                contentDescription = null,
                Modifier.size(20.dp),
              )
            }
            Column(Modifier.weight(1f)) {
              Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the address when there is no name, so the address then appears on
                // both lines of the row.
                Text(dev.name ?: dev.address, style = MaterialTheme.typography.bodyLarge)
                // The empty onClick gives the chip no action of its own; it acts only as a badge.
                SuggestionChip(
                  onClick = {},
                  label = {
                    Text(
                      badgeText,
                      style = MaterialTheme.typography.labelSmall,
                    )
                  },
                  colors = SuggestionChipDefaults.suggestionChipColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
                  ),
                )
                if (isSaved) {
                  Text(
                    stringResource(R.string.sensor_saved),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                  )
                }
              }
              Text(dev.address, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
          }
        }
      }
    }
  }
}
