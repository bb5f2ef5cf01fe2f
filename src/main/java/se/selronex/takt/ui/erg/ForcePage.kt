package se.selronex.takt.ui.erg

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import se.selronex.takt.R
import se.selronex.takt.core.erg.ForceProfiles
import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.ui.stroke.evenPhases
import se.selronex.takt.ui.stroke.line
import se.selronex.takt.ui.theme.RowPalette

private const val HEADROOM = 1.1f

/**
 * The erg's force curve: the last stroke's curve over the typical one, with the latest peak
 * force in [forceUnit]. While [settled] the curves are re-read every frame as strokes arrive.
 */
@Composable
fun ForcePage(
    profiles: ForceProfiles,
    palette: RowPalette,
    peakForceLbs: Double?,
    forceUnit: ForceUnit,
    modifier: Modifier = Modifier,
    settled: Boolean = true,
) {
    var revision by remember(profiles) { mutableIntStateOf(profiles.revision) }
    // Only the revision is polled; the curves are copied out when it moves.
    LaunchedEffect(profiles, settled) {
        while (settled) {
            withFrameNanos { }
            revision = profiles.revision
        }
    }
    val last = remember(profiles, revision) { profiles.last() }
    val typical = remember(profiles, revision) { profiles.typical() }
    Box(modifier.testTag("force")) {
        if (last == null) {
            Text(
                stringResource(R.string.force_no_curve),
                modifier = Modifier.align(Alignment.Center),
                color = palette.label, fontSize = 20.sp,
            )
        } else {
            // From zero force up to the highest sample shown, with a little room above.
            val top = maxOf(last.max(), typical?.max() ?: 0f, 1f) * HEADROOM
            Canvas(Modifier.matchParentSize().clipToBounds()) {
                typical?.let { line(evenPhases(it.size), it, 0f..top, palette.strokeTypical, width = 3.dp.toPx()) }
                line(evenPhases(last.size), last, 0f..top, palette.strokeCurrent, width = 3.dp.toPx())
            }
        }
        if (peakForceLbs != null) {
            val unit = stringResource(if (forceUnit == ForceUnit.LBS) R.string.force_unit_lbs else R.string.force_unit_n)
            Text(
                "${stringResource(R.string.force_peak)} ${forceUnit.fromLbs(peakForceLbs).roundToLong()} $unit",
                modifier = Modifier.align(Alignment.TopStart),
                color = palette.value, fontSize = 20.sp,
            )
        }
    }
}
