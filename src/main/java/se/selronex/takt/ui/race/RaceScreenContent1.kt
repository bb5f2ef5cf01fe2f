package se.selronex.takt.ui.race

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.selronex.takt.R
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.RaceState
import se.selronex.takt.ui.theme.RowPalette

/**
 * The race screen's header, followed by a waiting hint while the race is armed.
 */
@Composable
internal fun RaceScreenContent(current: RaceState, palette: RowPalette) {
    // The header is always drawn, and the hint only ever appears below it.
    Header(current, palette)
    // While armed, show the hint until at least two lanes are connected.
    if (current.phase == RacePhase.ARMED &&
        current.lanes.count { it.link == ErgLink.CONNECTED } < 2
    ) {
        // Only lanes whose link is CONNECTED count toward the two. The hint goes away once two
        // connect or the phase leaves ARMED.
        Text(
            text = stringResource(R.string.race_waiting_hint),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            color = palette.warn,
            fontSize = 14.sp,
        )
    }
}
