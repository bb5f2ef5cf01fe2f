package se.selronex.takt.ui.race

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import se.selronex.takt.R

/** Content of the race's go button: a play icon and the label on one line. */
@Composable
internal fun RowScope.RaceGoButtonContent(landscape: Boolean, textSize: TextUnit) {
    // The description is null because the label beside the icon already names the action. The icon
    // shrinks in landscape.
    Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(if (landscape) 24.dp else 28.dp),
    )
    // No wrapping and a single line keep the label beside the icon. Text too long for the button
    // does not wrap to a second line.
    Text(
        text = stringResource(R.string.race_go),
        fontSize = textSize,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
    )
}
