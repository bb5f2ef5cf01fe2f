/*
 * Shows a full-screen coach pad: each tap on the large box hands a monotonic timestamp to a
 * remembered TapRate, and whatever that returns becomes the big number above the pad. The tracker
 * and the shown rate are both held with remember, so they last across recompositions but start
 * over when the screen leaves composition.
 */
package se.selronex.takt.ui.coach

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.selronex.takt.R
import se.selronex.takt.core.metrics.TapRate
import se.selronex.takt.ui.row.KeepScreenOn
import se.selronex.takt.ui.theme.RowPalette

/**
 * The coach pad: tapping the pad at each catch of a crew shows their stroke rate, from the last
 * three taps ([TapRate]); "--" until there are three, and after a tap too quick to be a stroke.
 */
@Composable
fun CoachScreen(onBack: () -> Unit, palette: RowPalette) {
    // Remembered so the taps build up in one tracker; a fresh TapRate on each recomposition would
    // forget the earlier taps and never reach three.
    val tapRate = remember { TapRate() }
    // Every tap overwrites this, so a tap that yields null brings back the placeholder instead of
    // leaving the old rate on screen.
    var rate by remember { mutableStateOf<Int?>(null) }
    KeepScreenOn(false)
    Column(
        Modifier.fillMaxSize().background(palette.background)
            .displayCutoutPadding().statusBarsPadding().navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pinned to the start edge while the column centres everything else.
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.coach_back), tint = palette.value)
        }
        // Null shows the placeholder string; any Int is shown as its decimal text at 120 sp.
        Text(rate?.toString() ?: stringResource(R.string.coach_rate_placeholder), color = palette.value, fontSize = 120.sp)
        Text(stringResource(R.string.coach_hint), color = palette.label, fontSize = 18.sp)
        // Resolved here because the semantics block is not composable and cannot call
        // stringResource itself.
        val pad = stringResource(R.string.coach_pad_description)
        // The tap's time on the monotonic clock, so a change of wall time never bends the rate.
        Box(
            Modifier.weight(1f).fillMaxWidth().padding(24.dp).clip(RoundedCornerShape(24.dp))
                .background(palette.accent.copy(alpha = 0.25f))
                .semantics { contentDescription = pad }
                .clickable { rate = tapRate.tap(SystemClock.elapsedRealtimeNanos()) },
        )
    }
}
