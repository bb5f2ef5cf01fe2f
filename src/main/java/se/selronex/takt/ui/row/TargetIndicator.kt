package se.selronex.takt.ui.row

import androidx.compose.ui.graphics.Color
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.TargetBand
import se.selronex.takt.record.RecorderState
import se.selronex.takt.ui.theme.RowPalette

/**
 * Where [field]'s live value sits against the piece's target band, or null when nothing is
 * measured against a target: no piece running, the field is neither rate nor split, or
 * [TargetBand] finds no band on that axis.
 */
fun targetPosition(field: Field, state: RecorderState): TargetBand.Position? {
    // A target is only shown while the piece is running, so no indicator appears even when the
    // spec has a target.
    if (state.piece !is PieceState.Running) return null
    val target = state.pieceSpec?.target
    val snap = state.snapshot
    return when (field) {
        Field.RATE -> TargetBand.rate(snap?.rateSpm, target)
        Field.SPLIT -> TargetBand.split(snap?.splitSec, target)
        else -> null
    }
}

/** Colour for a field's value slot: near-end state first, then out-of-band accent, then heart
 *  colour, else plain. */
fun fieldValueColor(
    field: Field,
    state: RecorderState,
    band: TargetBand.Position?,
    accents: Boolean,
    palette: RowPalette,
    nowMillis: Long,
): Color = when {
    // Remaining value near its end: warn colour.
    field == Field.REMAINING -> if (FieldFormat.remainingValue(state, nowMillis).nearEnd) palette.warn else palette.value
    // Only outside the band. An in-band or null position falls through to the heart and plain
    // cases, and REMAINING is checked first so it never gets this accent.
    accents && (band == TargetBand.Position.ABOVE || band == TargetBand.Position.BELOW) -> palette.warn
    // Heart rate is coloured only while a live value is present.
    field == Field.HEART_RATE && state.snapshot?.heartRate != null -> palette.heart
    else -> palette.value
}

/** Direction arrow for the inline target slot: ▲ above the band, ▼ below it, blank otherwise. */
fun targetArrow(position: TargetBand.Position?): String = when (position) {
    TargetBand.Position.ABOVE -> "\u25B2"
    TargetBand.Position.BELOW -> "\u25BC"
    else -> ""
}
