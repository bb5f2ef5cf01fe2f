/*
 * Renders the tile grid, or a plain background until a layout is available. Each call reads the
 * layout, recorder state, unit and accents holders and hands TileGrid two remembered callbacks:
 * one cycles a field through the view model, the other opens the field sheet by writing the
 * caller-owned sheetOpen state.
 */
package se.selronex.takt.ui.row

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.record.RecorderState
import se.selronex.takt.ui.theme.RowPalette

internal class RowScreenTilesContent(
    private val palette: RowPalette,
    private val nowMillis: Long,
    private val viewModel: RowViewModel,
    private val sheetOpen: MutableState<Boolean>,
    private val layout: State<List<Field>?>,
    private val recorderState: State<RecorderState>,
    private val unit: State<SpeedUnit>,
    private val accents: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Copied to a local so the null check below can smart-cast, which a State getter does not
        // allow.
        val currentLayout = layout.value
            // No layout yet: cover the screen with the background colour.
            if (currentLayout == null) {
                Box(Modifier.fillMaxSize().background(palette.background))
            } else {
                val state = recorderState.value
                val cycle = remember(viewModel) { viewModel::cycleField }
                // Keyed on sheetOpen so the lambda keeps its identity while the same MutableState
                // is passed; it only sets the flag and never clears it.
                val openSheet = remember(sheetOpen) { { sheetOpen.value = true } }
                TileGrid(
                    fields = currentLayout,
                    state = state,
                    unit = unit.value,
                    palette = palette,
                    accents = accents.value,
                    nowMillis = nowMillis,
                    onCycle = cycle,
                    onOpenFieldSheet = openSheet,
                    modifier = Modifier.fillMaxSize(),
                )
            }
    }
}
