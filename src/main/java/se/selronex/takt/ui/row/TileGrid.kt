package se.selronex.takt.ui.row

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.record.RecorderState
import se.selronex.takt.ui.theme.RowPalette

/**
 * The live fields as [FieldTile]s: one column in portrait (two from four tiles on), and in
 * landscape up to three tiles a row. Tap cycles a tile's field ([onCycle] with its index);
 * a long press opens the layout sheet. Each tile is tagged `tile_<index>`.
 */
@Composable
fun TileGrid(
    fields: List<Field>,
    state: RecorderState,
    unit: SpeedUnit,
    palette: RowPalette,
    accents: Boolean,
    nowMillis: Long,
    onCycle: (Int) -> Unit,
    onOpenFieldSheet: () -> Unit,
    modifier: Modifier = Modifier,
) = BoxWithConstraints(modifier.background(palette.separator)) {
    val landscape = maxWidth > maxHeight
    val columns =
        when {
            landscape && fields.size <= 2 -> fields.size.coerceAtLeast(1)
            landscape -> (fields.size + 1) / 2
            fields.size >= 4 -> 2
            else -> 1
        }
    // The separator colour shows through the gaps between tiles.
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        fields.chunked(columns).forEachIndexed { row, line ->
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                line.forEachIndexed { column, field ->
                    val index = row * columns + column
                    FieldCell(
                        field, state, unit, palette, accents, nowMillis,
                        onCycle = { onCycle(index) },
                        onLongClick = onOpenFieldSheet,
                        modifier = Modifier.weight(1f).testTag("tile_$index"),
                    )
                }
            }
        }
    }
}

/** One live field: its label, value and target arrow in the colours [fieldValueColor] picks. */
@Composable
internal fun FieldCell(
    field: Field,
    state: RecorderState,
    unit: SpeedUnit,
    palette: RowPalette,
    accents: Boolean,
    nowMillis: Long,
    onCycle: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val band = targetPosition(field, state)
    val color = fieldValueColor(field, state, band, accents, palette, nowMillis)
    FieldTile(
        label = FieldFormat.label(field, unit, bike = state.ergKind == ErgKind.BIKE),
        value = FieldFormat.value(field, state, unit, nowMillis),
        // The arrow's slot is kept while a band applies, so the value doesn't jump as it crosses.
        arrow = band?.let(::targetArrow),
        onCycle = onCycle,
        onLongClick = onLongClick,
        modifier = modifier,
        backgroundColor = palette.background,
        labelColor = palette.label,
        valueColor = color,
        warn = color == palette.warn,
    )
}
