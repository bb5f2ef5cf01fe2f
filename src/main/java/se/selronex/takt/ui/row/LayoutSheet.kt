/*
 * Shows a modal bottom sheet where the user picks how many fields the row shows and which field
 * fills each slot. LayoutSheet wraps LayoutSheetContent in a ModalBottomSheet. The content draws a
 * segmented count selector from RowLayouts.COUNTS, then one SlotRow for each entry of the layout
 * list it receives. Nothing is stored here: choices go out through onCount and onField, so the
 * sheet shows a new layout only after the caller passes an updated list back in.
 */
package se.selronex.takt.ui.row

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit

/**
 * Bottom sheet for configuring the Row context's field layout.
 *
 * Two controls in a single scrollable column:
 *  - A count [SegmentedButton] row with one option per entry of [RowLayouts.COUNTS].
 *  - Per-slot pickers showing every [Field] so the user can swap what each
 *    column displays.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LayoutSheet(
    layout: List<Field>,
    unit: SpeedUnit,
    onCount: (Int) -> Unit,
    onField: (Int, Field) -> Unit,
    onDismiss: () -> Unit,
) {
    // Swipe-down, scrim tap and back all reach onDismiss; that callback is the sheet's only way
    // out.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
    ) {
        // The content composable is public, so it can also be hosted outside a ModalBottomSheet.
        LayoutSheetContent(
            layout = layout,
            unit = unit,
            onCount = onCount,
            onField = onField,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LayoutSheetContent(
    layout: List<Field>,
    unit: SpeedUnit,
    onCount: (Int) -> Unit,
    onField: (Int, Field) -> Unit,
) {
    // navigationBarsPadding keeps the last slot above the system navigation bar. verticalScroll
    // keeps every slot reachable when many slots exceed the sheet's height. Because padding comes
    // after the scroll modifier, the padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.row_layout_count),
            style = MaterialTheme.typography.titleSmall,
        )

        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            val counts = RowLayouts.COUNTS
            // A button is selected only when its count equals layout.size; if COUNTS held 2, 3 and
            // 4 and the layout had three fields, only "3" would be marked. If the size matches no
            // entry, no button is selected. Tapping the already selected count still calls
            // onCount. itemShape uses index and count to round only the outer corners of the first
            // and last buttons.
            counts.forEachIndexed { index, n ->
                SegmentedButton(
                    selected = layout.size == n,
                    onClick = { onCount(n) },
                    shape = SegmentedButtonDefaults.itemShape(
                        index = index,
                        count = counts.size,
                    ),
                ) {
                    Text(text = n.toString())
                }
            }
        }

        // Slots follow list order, and the lambda captures the zero-based position, so onField(1,
        // f) targets the second slot. The same field may appear in several slots.
        layout.forEachIndexed { index, current ->
            SlotRow(
                index = index,
                field = current,
                unit = unit,
                onChoose = { onField(index, it) },
            )
        }
    }
}

/**
 * One labelled slot: a chip showing the current field opens a dropdown of all fields. A choice is
 * passed to onChoose.
 */
@Composable
private fun SlotRow(
    index: Int,
    field: Field,
    unit: SpeedUnit,
    onChoose: (Field) -> Unit,
) {
    // Each slot keeps its own menu flag, which starts closed. Plain remember means an open menu
    // does not survive a configuration change.
    var expanded by remember {
        mutableStateOf(false)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The label numbers slots from 1, while onChoose still reports the zero-based index.
        Text(
            text = stringResource(R.string.row_layout_slot, index + 1),
            modifier = Modifier,
        )
        Column(horizontalAlignment = Alignment.Start) {
            // selected is always true, so the chip always has the selected style. Here it only
            // opens the menu.
            FilterChip(
                selected = true,
                onClick = { expanded = true },
                label = {
                    Text(FieldFormat.label(field, unit))
                },
                leadingIcon = null,
                trailingIcon = null,
            )
            // The menu sits in the same Column as the chip, so it opens next to it. Choosing the
            // field that is already set still closes the menu and calls onChoose.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Field picker: enumerate all fields; the current one is marked selected.
                Field.entries.forEach { candidate ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = FieldFormat.label(candidate, unit),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        },
                        onClick = {
                            expanded = false
                            onChoose(candidate)
                        },
                        trailingIcon = if (candidate == field) {
                            {
                                // The check icon uses the action_done string as its spoken
                                // description.
                                Icon(
                                    Icons.Filled.Check,
                                    contentDescription = stringResource(R.string.action_done),
                                )
                            }
                        } else null,
                        modifier = Modifier.semantics {
                            // The same equality test drives both the check icon and the selected
                            // semantics, so what is seen and what accessibility services announce
                            // stay in step.
                            selected = candidate == field
                        },
                    )
                }
            }
        }
    }
}
