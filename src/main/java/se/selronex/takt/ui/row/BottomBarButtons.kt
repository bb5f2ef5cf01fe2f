/*
 * Emits a row/pause button, a piece button and a stop area one after another into whatever layout
 * the caller places them in. All three get the same modifier, minimum height, padding and text
 * size, so they size alike. The row button's label and enabled state come from rowButton. The stop
 * area calls onStop only on a long press. A plain tap sets the caller-owned hintVisible flag to
 * true, and nothing here sets it back to false.
 */
package se.selronex.takt.ui.row

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import se.selronex.takt.R
import se.selronex.takt.ui.theme.RowPalette
import se.selronex.takt.ui.theme.StopRed

/**
 * The opt-in is needed because combinedClickable, used for the stop area's long press, is
 * experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BottomBarButtons(
    rowButton: RowButton,
    onRow: () -> Unit,
    onPiece: () -> Unit,
    onStop: () -> Unit,
    stopping: Boolean,
    landscape: Boolean,
    palette: RowPalette,
    buttonHeight: Dp,
    padding: PaddingValues,
    textSize: TextUnit,
    hintVisible: MutableState<Boolean>,
    modifier: Modifier,
) {
    // Enabled for every RowButton value except DISABLED. When disabled, the container becomes the
    // label color at 12% alpha and the content stays the full label color.
    Button(
        onClick = onRow,
        enabled = rowButton != RowButton.DISABLED,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.accent,
            contentColor = palette.background,
            disabledContainerColor = palette.label.copy(alpha = 0.12f),
            disabledContentColor = palette.label,
        ),
        contentPadding = padding,
        modifier = modifier.heightIn(min = buttonHeight),
    ) {
        // Only PAUSE shows the pause string; any other value, DISABLED included, shows the row
        // string.
        Text(
            text = stringResource(
                if (rowButton == RowButton.PAUSE) R.string.row_pause else R.string.row_row,
            ),
            fontSize = textSize,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // Tinted with the accent at 20% alpha, so it reads as secondary next to the solid row button.
    FilledTonalButton(
        onClick = onPiece,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = palette.accent.copy(alpha = 0.2f),
            contentColor = palette.value,
        ),
        contentPadding = padding,
        modifier = modifier.heightIn(min = buttonHeight),
    ) {
        Text(
            text = stringResource(R.string.row_piece),
            fontSize = textSize,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // A plain tap only shows the hint; stopping needs a long press.
    val stopOnClick = remember { { hintVisible.value = true } }
    // A Box with combinedClickable is used instead of a Material Button, whose API offers only
    // onClick; Role.Button keeps it announced as a button for accessibility.
    Box(
        modifier = modifier
            .heightIn(min = buttonHeight)
            .background(color = StopRed, shape = MaterialTheme.shapes.large)
            .combinedClickable(
                role = Role.Button,
                onClick = stopOnClick,
                onLongClick = onStop,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // While stopping is true, a white spinner replaces the icon and label.
        if (stopping) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color.White,
            )
        } else {
            // Landscape tightens the layout: the gap drops from 8dp to 4dp and the icon shrinks
            // from 28dp to 24dp.
            Row(
                horizontalArrangement = Arrangement.spacedBy(if (landscape) 4.dp else 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description is set, because the text beside the icon already labels
                // the control.
                Icon(
                    imageVector = Icons.Filled.Stop,
                    contentDescription = null,
                    modifier = Modifier.size(if (landscape) 24.dp else 28.dp),
                    tint = Color.White,
                )
                Text(
                    text = stringResource(R.string.row_stop),
                    color = Color.White,
                    fontSize = textSize,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
