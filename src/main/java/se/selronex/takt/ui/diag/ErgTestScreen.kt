package se.selronex.takt.ui.diag

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import se.selronex.takt.R
import se.selronex.takt.record.ErgLink
import se.selronex.takt.ui.Permissions
import se.selronex.takt.ui.row.KeepScreenOn

/** The short label resource for a link state. */
@StringRes
internal fun linkLabel(link: ErgLink): Int =
  when (link) {
    ErgLink.CONNECTING -> R.string.ergtest_link_connecting
    ErgLink.CONNECTED -> R.string.ergtest_link_connected
    ErgLink.LOST -> R.string.ergtest_link_lost
  }

/**
 * Shares [file] through the app's FileProvider via the system chooser. The new-task flag lets this
 * start from a context that isn't an Activity.
 */
fun shareTrace(context: Context, file: File) {
  // The authority must match the one the FileProvider is declared under, or getUriForFile throws
  // for this file.
  val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
  // The file goes out as a content URI in EXTRA_STREAM. The read grant lets the receiving app open
  // it without any storage permission.
  val send =
    Intent(Intent.ACTION_SEND)
      .setType("text/plain")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  // A null title lets the system chooser use its default heading.
  context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The ErgTest screen: pick a saved erg, connect to it and inspect its characteristics and rows; the
 * recorded trace file can be shared from here.
 *
 * If the Bluetooth permissions are refused, a snackbar explains that Bluetooth is needed and the
 * screen stays put.
 */
@Composable
fun ErgTestScreen(
  viewModel: ErgTestViewModel,
  onBack: () -> Unit,
  permissions: Array<String> = Permissions.ergPermissions(),
) {
  val state by viewModel.state.collectAsState()
  val context = LocalContext.current
  val snackbarHost = remember { SnackbarHostState() }
  var denied by remember { mutableIntStateOf(0) }
  // Resolved here during composition because the snackbar runs inside a coroutine, where
  // stringResource can't be called.
  val bluetoothNeeded = stringResource(R.string.home_bluetooth_needed)

  // The permissions are asked just before connecting (already granted → connect straight away). A
  // refusal bumps a counter; the effect is keyed on it so every refusal shows the snackbar again.
  val launcher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
      if (Permissions.allGranted(grants, permissions)) viewModel.connect() else denied++
    }
  // Starting at 0 keeps the first composition quiet. Each refusal raises the key and restarts the
  // effect, so the snackbar shows once per refusal.
  LaunchedEffect(denied) {
    if (denied > 0) snackbarHost.showSnackbar(bluetoothNeeded)
  }

  ErgTestContent(
    state = state,
    onSelect = viewModel::select,
    onConnect = {
      if (permissions.isEmpty() || Permissions.hasAll(context, permissions)) viewModel.connect()
      else launcher.launch(permissions)
    },
    onDisconnect = viewModel::disconnect,
    onShare = { shareTrace(context, it) },
    onBack = onBack,
    snackbarHostState = snackbarHost,
  )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ErgTestContent(
  state: ErgTestState,
  onSelect: (String) -> Unit,
  onConnect: () -> Unit,
  onDisconnect: () -> Unit,
  onShare: (File) -> Unit,
  onBack: () -> Unit,
  snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
) {
  if (state.connected) KeepScreenOn(false)
  Scaffold(
    topBar = { TopAppBar(title = { Text(stringResource(R.string.ergtest_title)) }, navigationIcon = { ErgTestBackButton(onBack) }) },
    snackbarHost = { SnackbarHost(snackbarHostState) },
  ) { inner ->
    LazyColumn(Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // ── The Erg picker + connect/disconnect ───────────────────────────────
      if (state.ergs.isEmpty()) {
        // No saved erg to inspect.
        item { EmptyNote(stringResource(R.string.ergtest_no_erg)) }
      } else {
        item { ErgList(state, onSelect) }
        item { NoteText(stringResource(R.string.ergtest_instructions)) }

        // Shown above the controls so the reason for the block sits next to the connect action.
        if (state.blocked) item { ErgBlockedNotice(state) }
        item { ErgTestControls(state, onDisconnect, onConnect) }

        if (state.connected) {
          item { ErgConnectedHeader(state) }
          item { ErgConnectedDetails(state) }
        }

        // ── The characteristics list ──────────────────────────────────────────
        if (state.characteristics.isNotEmpty()) {
          item { SectionHeader(stringResource(R.string.ergtest_characteristics)) }
          // LazyColumn needs every key in the list to be unique. The "char-" and "row-" prefixes
          // keep the two sections apart, but a repeated shortId within one section would still
          // collide.
          itemsIndexed(state.characteristics, key = { _, c -> "char-${c.shortId}" }) { i, _ ->
            CharacteristicRow(state.characteristics, i)
          }
        }

        // ── The rows, shown while connected ───────────────────────────────────
        if (state.connected) {
          item { SectionHeader(stringResource(R.string.ergtest_rows)) }
          // Connected but nothing arrived yet: show a waiting note instead of an empty section.
          if (state.rows.isEmpty()) {
            item { NoteText(stringResource(R.string.ergtest_rows_empty)) }
          }
          // Same key rule as the characteristics. The header and waiting note above stay in place
          // while this range is empty.
          itemsIndexed(state.rows, key = { _, row -> "row-${row.shortId}" }) { i, _ ->
            CharRowItem(state.rows, i)
          }
        }

        // ── The trace tail + the share action ──
        if (state.tail.isNotEmpty()) {
          item { SectionHeader(stringResource(R.string.ergtest_tail)) }
          item { ErgTailNotice(state) }
        }
        // The share action depends only on a file being present, so it can appear even when there
        // is no trace tail to show.
        state.logFile?.let { f ->
          item { ErgFileShare(f, onShare) }
        }
      }
    }
  }
}

/**
 * The Erg picker — a dropdown over the saved ergs showing the selected one's name, locked once a
 * link is in hand.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ErgDropdown(state: ErgTestState, onSelect: (String) -> Unit) {
  var expanded by remember { mutableStateOf(false) }
  // A computed flag (not `enabled`) so the expanded menu can collapse as the link goes live.
  val open = expanded && !state.connected
  // Re-checking the link here means a tap on the field while connected can never set the menu to
  // open, even though the field is only disabled.
  ExposedDropdownMenuBox(expanded = open, onExpandedChange = { expanded = it && !state.connected }) {
    OutlinedTextField(
      value = state.selected?.name ?: "",
      onValueChange = {},
      enabled = !state.connected,
      readOnly = true,
      label = { Text(stringResource(R.string.ergtest_erg_label)) },
      trailingIcon = { ErgDropdownTrailingIcon(expanded) },
      modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable).testTag("ergtest_dropdown"),
    )
    // The menu follows the computed flag, not the raw one. A link going live therefore hides it at
    // once, and a dismiss clears the remembered flag so it won't reopen when the link drops.
    ExposedDropdownMenu(expanded = open, onDismissRequest = { expanded = false }) {
      ErgDropdownItems(state, onSelect) { expanded = it }
    }
  }
}

@Composable
private fun ErgTestBackButton(onBack: () -> Unit) {
  IconButton(onClick = onBack) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }
}

@Composable
private fun ErgList(state: ErgTestState, onSelect: (String) -> Unit) {
  ErgDropdown(state, onSelect)
}

@Composable
private fun ErgBlockedNotice(state: ErgTestState) {
  ErgBlockedContent(state)
}

@Composable
private fun ErgTestControls(state: ErgTestState, onDisconnect: () -> Unit, onConnect: () -> Unit) {
  ErgControlsContent(state, onDisconnect, onConnect)
}

/**
 * Link status line. When state.link is null the template still renders, with an empty string as
 * the label, so the line appears without a status.
 */
@Composable
private fun LazyItemScope.ErgConnectedHeader(state: ErgTestState) {
  // linkLabel maps the link value to a string resource id, resolved here.
  Text(
    text =
      stringResource(
        R.string.ergtest_link,
        state.link?.let { stringResource(linkLabel(it)) } ?: "",
      ),
    Modifier.testTag("ergtest_link"),
    style = MaterialTheme.typography.titleMedium,
  )
}

/** Device info line. */
@Composable
private fun LazyItemScope.ErgConnectedDetails(state: ErgTestState) {
  Text(
    text =
      if (state.serial == null && state.firmware == null) {
        // The waiting text shows only while both serial and firmware are still null.
        stringResource(R.string.ergtest_info_waiting)
      } else {
        // Once either value is known, the missing one fills in as an empty string.
        stringResource(
          R.string.ergtest_info,
          state.serial ?: "",
          state.firmware ?: "",
        )
      },
    Modifier.testTag("ergtest_info"),
  )
}

/** Shows the [CharacteristicInfo] at the given index in a monospace line. */
@Composable
private fun LazyItemScope.CharacteristicRow(items: List<CharacteristicInfo>, index: Int) {
  // Index must lie within items, or this lookup throws during composition.
  val characteristic = items[index]
  // Monospace gives each character the same width, so ids and flags line up across lines.
  Text(
    stringResource(R.string.ergtest_characteristic, characteristic.shortId, characteristic.flags),
    fontFamily = FontFamily.Monospace,
    style = MaterialTheme.typography.bodySmall,
  )
}

/** Shows the [CharRow] at the given index in a monospace line. */
@Composable
private fun LazyItemScope.CharRowItem(items: List<CharRow>, index: Int) {
  // Index must lie within items, or this lookup throws during composition.
  val row = items[index]
  // Monospace gives each character the same width, so id, count and summary line up across
  // rows.
  Text(
    stringResource(
      R.string.ergtest_row,
      row.shortId,
      row.count,
      row.lastSummary,
    ),
    fontFamily = FontFamily.Monospace,
    style = MaterialTheme.typography.bodySmall,
  )
}

@Composable
private fun ErgTailNotice(state: ErgTestState) {
  ErgTailContent(state)
}

@Composable
private fun ErgFileShare(file: File, onShare: (File) -> Unit) {
  ErgFileShareContent(file, onShare)
}

@Suppress("DEPRECATION")
@Composable
private fun ErgDropdownTrailingIcon(expanded: Boolean) {
  ErgDropdownTrailingContent(expanded)
}

@Suppress("DEPRECATION")
@Composable
private fun ErgDropdownItems(
  state: ErgTestState,
  onSelect: (String) -> Unit,
  onExpandedChange: (Boolean) -> Unit,
) {
  ErgDropdownItemsContent(state, onSelect, onExpandedChange)
}

/** A note standing in for the whole screen when there is nothing to inspect. */
@Composable
private fun EmptyNote(text: String) {
  Text(text, Modifier.padding(vertical = 24.dp), style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun NoteText(text: String) {
  Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun SectionHeader(text: String) {
  Text(text, style = MaterialTheme.typography.titleMedium)
}

/** Why Connect is blocked: a training session holds the erg ([ErgTestState.busy]), or another user of it is active. */
@Composable
private fun ErgBlockedContent(state: ErgTestState) {
  Text(
    stringResource(if (state.busy) R.string.ergtest_blocked_connected else R.string.ergtest_blocked),
    color = MaterialTheme.colorScheme.error,
  )
}

/** Disconnect while a connection is open; otherwise Connect, once an erg is selected and nothing blocks it. */
@Composable
private fun ErgControlsContent(state: ErgTestState, onDisconnect: () -> Unit, onConnect: () -> Unit) {
  if (state.connected) {
    OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) {
      Text(stringResource(R.string.ergtest_disconnect))
    }
  } else {
    Button(onClick = onConnect, enabled = state.selected != null && !state.blocked, modifier = Modifier.fillMaxWidth()) {
      Text(stringResource(R.string.ergtest_connect))
    }
  }
}

/** The last lines of the trace, oldest first. */
@Composable
private fun ErgTailContent(state: ErgTestState) {
  Text(
    state.tail.joinToString("\n"),
    Modifier.testTag("ergtest_tail"),
    fontFamily = FontFamily.Monospace,
    style = MaterialTheme.typography.bodySmall,
  )
}

@Composable
private fun ErgFileShareContent(file: File, onShare: (File) -> Unit) {
  OutlinedButton(onClick = { onShare(file) }, modifier = Modifier.fillMaxWidth()) {
    Text(stringResource(R.string.ergtest_share))
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ErgDropdownTrailingContent(expanded: Boolean) {
  ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
}

/** One entry per saved erg; picking one selects it and closes the menu. */
@Composable
private fun ErgDropdownItemsContent(
  state: ErgTestState,
  onSelect: (String) -> Unit,
  onExpandedChange: (Boolean) -> Unit,
) {
  state.ergs.forEach { erg ->
    DropdownMenuItem(
      text = { Text(erg.name) },
      onClick = {
        onSelect(erg.address)
        onExpandedChange(false)
      },
    )
  }
}
