package se.selronex.takt.ui.row

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.selronex.takt.R
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.record.ErgHint
import se.selronex.takt.record.RecorderState
import se.selronex.takt.ui.theme.RowPalette

/**
 * The status line above the row pages, from [state]: the source (Demo, Erg), GPS on the water and
 * the heart-rate strap as indicators (struck through while off), a pause, the piece's phase with
 * its block label, the metres left of a distance piece, the workout step and the erg's pairing hint.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RowStatus(state: RecorderState, palette: RowPalette) {
    val piece = state.piece
    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        when (state.source) {
            SessionSource.DEMO -> StatusText(stringResource(R.string.row_demo), palette.accent)
            SessionSource.ERG -> StatusText(stringResource(R.string.row_erg), palette.accent)
            SessionSource.WATER -> StatusText(stringResource(R.string.row_gps), palette.gps, on = state.gpsOk)
        }
        StatusText(stringResource(R.string.row_heart_rate), palette.heart, on = state.hrConnected)
        when {
            piece is PieceState.Paused && !piece.auto -> StatusText(stringResource(R.string.row_paused), palette.warn)
            piece is PieceState.Paused || state.paused -> StatusText(stringResource(R.string.row_auto_paused_label), palette.warn)
        }
        if (piece is PieceState.Armed) {
            StatusText(stringResource(R.string.row_armed_label), palette.go)
            if (piece.countdownEndsAt == null) StatusText(stringResource(R.string.row_armed_first_stroke), palette.value)
        }
        // A rest within an interval piece, or the rest between two workout steps.
        if (piece is PieceState.Rest || state.workoutRestEndsAt != null) StatusText(stringResource(R.string.row_rest_label), palette.rest)
        if (state.pieceSpec is PieceSpec.Open && piece != PieceState.Done) {
            StatusText(stringResource(R.string.row_free_row_label), palette.value)
        } else {
            state.blockLabel?.let { StatusText(it, palette.value) }
        }
        state.remaining?.meters?.let { StatusText(stringResource(R.string.row_meters_left, it.toString()), palette.value) }
        state.workoutStep?.let { (step, count) -> StatusText(stringResource(R.string.row_step_badge, step, count), palette.accent) }
        if (state.ergHint == ErgHint.BOND) StatusText(stringResource(R.string.erg_hint_bond), palette.warn)
    }
}

@Composable
private fun StatusText(text: String, color: Color, on: Boolean = true) = Text(
    text,
    color = if (on) color else color.copy(alpha = OFF_ALPHA),
    fontSize = 16.sp,
    textDecoration = if (on) null else TextDecoration.LineThrough,
)

// An indicator that is off is dimmed as well as struck through.
private const val OFF_ALPHA = 0.6f
