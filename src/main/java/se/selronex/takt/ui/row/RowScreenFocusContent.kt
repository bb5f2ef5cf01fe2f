/*
 * Renders the focus page from state holders supplied by the caller: each call reads the current
 * field, recorder state, unit and accents flag and passes them to FocusPage with a stable cycle
 * callback.
 */
package se.selronex.takt.ui.row

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.record.RecorderState
import se.selronex.takt.ui.theme.RowPalette

internal class RowScreenFocusContent(
    private val palette: RowPalette,
    private val nowMillis: Long,
    private val viewModel: RowViewModel,
    private val focusField: State<Field>,
    private val recorderState: State<RecorderState>,
    private val unit: State<SpeedUnit>,
    private val accents: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val currentFocusField = focusField.value
            val state = recorderState.value
            // Keyed on viewModel so the bound reference keeps one identity across recompositions
            // and changes only when a different view model is passed.
            val cycleFocusField = remember(viewModel) { viewModel::cycleFocusField }
            FocusPage(
                field = currentFocusField,
                state = state,
                unit = unit.value,
                palette = palette,
                accents = accents.value,
                nowMillis = nowMillis,
                onCycleFocusField = cycleFocusField,
            )
    }
}
