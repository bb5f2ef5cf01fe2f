package se.selronex.takt.ui.stroke

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import se.selronex.takt.R
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.ui.theme.RowPalette

@Composable
fun rememberStrokeFrame(
    source: StrokeProfiles,
    active: Boolean = true,
    frameSource: (StrokeProfiles) -> StrokeFrame = StrokeFrame.Companion::from,
): StrokeFrame? {
    // Keyed on source, so a new source gets fresh state. The first frame is built at once, so the
    // first composition has data before any frame tick.
    val frame = remember(source) { mutableStateOf<StrokeFrame?>(frameSource(source)) }
    // Refresh every frame for as long as `active` holds.
    LaunchedEffect(source, active) {
        // active is the captured value. A change restarts this effect through its key, and when it
        // is false the last frame is kept.
        while (active) {
            withFrameNanos { /* wait for the next frame */ }
            frame.value = frameSource(source)
        }
    }
    return frame.value
}

/** One page of the stroke analysis: a single chart, or a notice when there are no strokes yet. */
@Composable
fun StrokePageContent(page: StrokePage, source: StrokeProfiles, palette: RowPalette, modifier: Modifier = Modifier, animating: Boolean = true) {
    // One refresh per frame while animating, shared by whichever plot is on screen.
    val frame = rememberStrokeFrame(source, animating)
    Box(modifier = modifier) {
        // Raw data alone does not count as having strokes.
        if (frame == null || (frame.typical == null && frame.lastTen.isEmpty())) {
            Text(
                stringResource(R.string.stroke_no_strokes),
                modifier = Modifier.align(Alignment.Center),
                color = palette.label, fontSize = 20.sp,
            )
        } else {
            // Key the range off the data it actually reads, so it is derived once per
            // change rather than on every recomposition.
            val typical = frame.typical
            // The key changes only when typical's values change or, without typical, when the
            // number of last-ten traces changes.
            val liveRange = remember(typical?.contentHashCode() ?: frame.lastTen.size) { chartRange(frame) }
            // One plot at a time.
            when (page) {
                // LIVE and LAST_TEN share one range, and RAW takes none.
                StrokePage.LIVE -> LiveChart(frame, liveRange, palette, Modifier.matchParentSize().testTag("live"))
                StrokePage.LAST_TEN -> LastTenChart(frame, liveRange, palette, Modifier.matchParentSize().testTag("lastTen"))
                StrokePage.RAW -> RawChart(frame, palette, Modifier.matchParentSize().testTag("raw"))
            }
        }
    }
}
