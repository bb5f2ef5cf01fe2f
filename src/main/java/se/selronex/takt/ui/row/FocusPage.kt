package se.selronex.takt.ui.row

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.record.RecorderState
import se.selronex.takt.ui.theme.RowPalette

/** The focus page: [field] alone, as large as the screen allows; a tap moves to the next field. */
@Composable
fun FocusPage(
    field: Field,
    state: RecorderState,
    unit: SpeedUnit,
    palette: RowPalette,
    accents: Boolean,
    nowMillis: Long,
    onCycleFocusField: () -> Unit,
) = FieldCell(
    field, state, unit, palette, accents, nowMillis,
    onCycle = onCycleFocusField,
    onLongClick = null,
    modifier = Modifier.fillMaxSize().testTag("focus"),
)
