package se.selronex.takt.ui.session

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Export and delete actions for the session summary: GPX (when offered), TCX, and delete; a Share
 * affordance that opens a [ModalBottomSheet] choosing which format to send. The caller owns the
 * export logic so this stays a dumb wiring point.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SessionActions(
    onGpx: () -> Unit,
    onTcx: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    onShareGpx: () -> Unit = {},
    onShareTcx: () -> Unit = {},
    gpxEnabled: Boolean = false,
    tcxEnabled: Boolean = false,
    /**
     * Whether the GPX button and the GPX share row are shown at all.
     */
    gpxOffered: Boolean = true,
    /**
     * The label of the Strava row in the share sheet, or null to leave Strava out of the sheet.
     */
    stravaLabel: String? = null,
    stravaEnabled: Boolean = true,
    onStrava: () -> Unit = {},
) {
    // The share sheet is pure UI — which file it sends is the caller's business.
    var sharing by rememberSaveable { mutableStateOf(false) }
    // FlowRow, not Row: the buttons wrap onto another line instead of being clipped when they
    // don't fit one line.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        // Matches the horizontal gap, so wrapped rows don't touch.
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // GPX is only shown when offered (see [gpxOffered]).
        if (gpxOffered) {
            // gpxEnabled has no effect while gpxOffered is false, because the Share check requires
            // both, so a hidden GPX export cannot enable Share.
            OutlinedButton(onClick = onGpx, enabled = gpxEnabled) { Text("GPX") }
        }
        OutlinedButton(onClick = onTcx, enabled = tcxEnabled) { Text("TCX") }
        // The separate share action — enabled whenever any offered format can be exported.
        OutlinedButton(
            onClick = { sharing = true },
            modifier = Modifier.testTag(SessionActionsTags.SHARE),
            enabled = (gpxOffered && gpxEnabled) || tcxEnabled,
        ) { Text("Share") }
        // Delete has no enabled flag, so it is always clickable and calls onDelete directly.
        Button(
            onClick = onDelete,
            colors = ButtonDefaults.buttonColors(
                MaterialTheme.colorScheme.error,
                MaterialTheme.colorScheme.onError,
            ),
        ) { Text("Delete") }
    }
    // The flag is held with rememberSaveable, so an open sheet is shown again after the activity
    // is recreated, for example on rotation.
    if (sharing) {
        // Swiping the sheet away or tapping outside it only clears the flag, and no share callback
        // runs.
        ModalBottomSheet(onDismissRequest = { sharing = false }) {
            // This mirrors the GPX button, so a format that is not offered is absent from both
            // places.
            if (gpxOffered) {
                ListItem(
                    headlineContent = { Text("Share GPX") },
                    // Each row closes the sheet before running its action.
                    modifier = Modifier
                        .testTag(SessionActionsTags.SHARE_GPX)
                        .clickable(enabled = gpxEnabled) { sharing = false; onShareGpx() },
                )
            }
            // Unlike GPX, the TCX row is always listed. While tcxEnabled is false it stays visible
            // but does nothing when tapped.
            ListItem(
                headlineContent = { Text("Share TCX") },
                modifier = Modifier
                    .testTag(SessionActionsTags.SHARE_TCX)
                    .clickable(enabled = tcxEnabled) { sharing = false; onShareTcx() },
            )
            // Offered only while a Strava label is given (see [stravaLabel]).
            if (stravaLabel != null) {
                // The Share button's enabled state ignores Strava, so when neither GPX nor TCX can
                // be exported the sheet cannot be opened, even if stravaEnabled is true.
                ListItem(
                    headlineContent = { Text(stravaLabel) },
                    modifier = Modifier
                        .testTag(SessionActionsTags.SHARE_STRAVA)
                        .clickable(enabled = stravaEnabled) { sharing = false; onStrava() },
                )
            }
            // Inset for the navigation bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}
