/*
 * Renders the saved-sensors part of the settings screen from a SettingsUiState: an optional
 * heart-rate strap row, one row per saved erg, an add button and a rename dialog. Each row's
 * status label is derived from the connection fields in the state plus the set of addresses
 * currently in range. All user actions go out through the callbacks and no device data is changed
 * here. The only local state is which erg is being renamed: a long click sets it, and the dialog
 * clears it on save, cancel or dismiss.
 */
package se.selronex.takt.ui.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import se.selronex.takt.R
import se.selronex.takt.record.ErgConnection
import se.selronex.takt.record.ErgLink
import se.selronex.takt.settings.SavedDevice

/**
 * Returns a string resource id, checked top-down so the first match wins. For example, if the
 * connection's address equals this erg's but its link is not CONNECTED, the result is
 * "connecting". A null connection fails both address checks, so the result then rests on the
 * in-range set.
 */
private fun ergStatus(erg: SavedDevice, connection: ErgConnection?, inRange: Set<String>): Int = when {
    connection?.address == erg.address && connection?.link == ErgLink.CONNECTED -> R.string.sensor_status_connected
    connection?.address == erg.address -> R.string.sensor_status_connecting
    erg.address in inRange -> R.string.sensor_status_in_range
    else -> R.string.sensor_status_not_seen
}

/**
 * Unlike ergStatus, connection is a single flag with no address comparison, so a strap never shows
 * a connecting state.
 */
private fun strapStatus(strap: SavedDevice, connected: Boolean, inRange: Set<String>): Int = when {
    connected -> R.string.sensor_status_connected
    strap.address in inRange -> R.string.sensor_status_in_range
    else -> R.string.sensor_status_not_seen
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SensorsSection(
    state: SettingsUiState,
    inRange: Set<String>,
    onForgetStrap: () -> Unit,
    onForgetErg: (String) -> Unit,
    onRenameErg: (String, String) -> Unit,
    onToggleErg: (SavedDevice) -> Unit,
    onAdd: () -> Unit,
) {
    // Non-null only while the rename dialog is open for that device.
    var editing by remember { mutableStateOf<SavedDevice?>(null) }
    // The placeholder appears only when there is no strap and no ergs, but the add button below is
    // still drawn.
    if (state.hr == null && state.ergs.isEmpty()) {
        Text(
            stringResource(R.string.sensor_none),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
    state.hr?.let { strap ->
        ListItem(
            leadingContent = { Icon(kindIcon(strap.kind), contentDescription = null) },
            overlineContent = { Text(stringResource(R.string.sensor_kind_strap)) },
            headlineContent = { Text(strap.name) },
            supportingContent = { Text(strap.address) },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(strapStatus(strap, state.hrConnected, inRange)))
                    TextButton(onClick = onForgetStrap) {
                        Text(stringResource(R.string.settings_forget))
                    }
                }
            }
        )
        HorizontalDivider()
    }
    // Each row gets a test tag built from the erg's address. A tap hands the device to
    // onToggleErg, and a long press opens the rename dialog.
    state.ergs.forEach { erg ->
        ListItem(
            leadingContent = { Icon(kindIcon(erg.kind), contentDescription = null) },
            headlineContent = { Text(erg.name) },
            supportingContent = { Text(erg.address) },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While recording, every erg shows the busy label instead of its status. Tap
                    // and long press on the row are disabled too, though the forget button stays
                    // active.
                    Text(
                        stringResource(if (state.recording) R.string.sensor_busy else ergStatus(erg, state.ergConnection, inRange))
                    )
                    TextButton(onClick = { onForgetErg(erg.address) }) {
                        Text(stringResource(R.string.settings_forget))
                    }
                }
            },
            modifier = Modifier
                .testTag(SensorTags.row(erg.address))
                .combinedClickable(
                    enabled = !state.recording,
                    onLongClick = { editing = erg },
                    onClick = { onToggleErg(erg) },
                ),
        )
        HorizontalDivider()
    }
    OutlinedButton(
        onClick = onAdd,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    ) { Text(stringResource(R.string.sensor_add)) }

    // The name field is remembered per device address, so opening the dialog for another erg
    // starts from that erg's saved name. Save passes the address and the edited text to
    // onRenameErg, then closes the dialog.
    editing?.let { device ->
        var name by remember(device.address) { mutableStateOf(device.name) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(stringResource(R.string.sensor_rename_title)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onRenameErg(device.address, name)
                    editing = null
                }) { Text(stringResource(R.string.sensor_rename_save)) }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) { Text(stringResource(R.string.sensor_rename_cancel)) }
            },
        )
    }
}
