/*
 * Renders a session's pieces as a table that has a label column and four end-aligned number
 * columns. PiecesTable shows an empty-state message when there are no pieces. Otherwise it draws
 * the header once and then a PieceRows group for each piece in list order. PieceRows keeps its own
 * expanded flag, saved per piece id, and when that flag is set it lists the piece's work blocks
 * through BlockRow. Header, piece and block rows all split width with LABEL_WEIGHT for the label
 * and weight 1 for each other cell, so the columns line up.
 */
package se.selronex.takt.ui.session

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import se.selronex.takt.R
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.ui.piece.targetLine
import se.selronex.takt.ui.row.FieldFormat

/**
 * Compact table with one row per piece: distance, time, split and rate. Interval pieces with work
 * blocks can be expanded to one row per work block.
 */
@Composable
fun PiecesTable(
    pieces: List<PieceWithBlocks>,
    modifier: Modifier = Modifier,
    split1000: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The two checks are exclusive: an empty list shows only the message and no header, and
        // forEach then draws nothing.
        if (pieces.isEmpty()) {
            Text(text = stringResource(R.string.session_no_pieces), style = MaterialTheme.typography.bodyMedium)
        }
        if (pieces.isNotEmpty()) PiecesHeader(split1000 = split1000)
        pieces.forEach { PieceRows(it) }
    }
}

@Composable
private fun PiecesHeader(split1000: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The label column gets LABEL_WEIGHT and each of the four cells gets 1, so the label takes
        // 1.6 of 5.6 shares, about 29 percent of the row width.
        Text(stringResource(R.string.session_pieces_header_piece), modifier = Modifier.weight(LABEL_WEIGHT), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        HeaderCell(stringResource(R.string.session_pieces_header_distance))
        HeaderCell(stringResource(R.string.session_pieces_header_time))
        // split1000 only chooses which header string is shown; the split values below are
        // formatted by the same formatSplit call either way.
        HeaderCell(stringResource(if (split1000) R.string.session_pieces_header_split_1000 else R.string.session_pieces_header_split))
        HeaderCell(stringResource(R.string.session_pieces_header_rate))
    }
    HorizontalDivider()
}

@Composable
private fun RowScope.HeaderCell(text: String) {
    // End alignment matches Cell, so each header sits over the right edge of its numbers.
    Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End)
}

@Composable
private fun PieceRows(p: PieceWithBlocks) {
    // Only interval pieces with at least one work block can be expanded.
    val expandable = p.spec is PieceSpec.Intervals && p.blocks.any { it.work }
    val piece = p.piece
    // Keying on piece.id resets the flag to collapsed when a different piece takes this slot, and
    // rememberSaveable keeps it across recreation.
    var expanded by rememberSaveable(piece.id) { mutableStateOf(false) }
    Row(
        modifier = Modifier.testTag("pieceRow").fillMaxWidth()
            .clickable(enabled = expandable) { expanded = !expanded }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The inner column takes weight 1 of this label area, which pushes the expand icon to the
        // label's end.
        Row(modifier = Modifier.weight(LABEL_WEIGHT), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = p.spec.label(), style = MaterialTheme.typography.bodyMedium)
                val target = targetLine(p.spec.target)
                // targetLine can return null, and then no target line is drawn under the label.
                if (target != null) Text(target, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (piece.abandoned) Text(stringResource(R.string.session_abandoned), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            }
            if (expandable) {
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = stringResource(if (expanded) R.string.session_piece_collapse else R.string.session_piece_expand),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // These totals come from the piece itself rather than being summed from its blocks.
        Cell(FieldFormat.formatDistance(piece.distanceM))
        Cell(FieldFormat.formatTime(piece.movingMillis))
        Cell(FieldFormat.formatSplit(piece.avgSplitSec))
        Cell(FieldFormat.formatRate(piece.avgRateSpm))
    }
    // Only work blocks are listed. With blocks work, rest, work, the rows are numbered 1 and 2.
    if (expanded) {
        // Work blocks are numbered from 1 in display order.
        p.blocks.filter { it.work }.forEachIndexed { i, b ->
            BlockRow(rowNumber = i + 1, block = b)
        }
    }
    // The divider comes after any block rows, so a piece's expanded blocks stay grouped above the
    // next piece.
    HorizontalDivider()
}

/** One expanded work block: indented, in smaller text under the piece row. */
@Composable
private fun BlockRow(rowNumber: Int, block: BlockEntity) {
    // The 16dp start padding indents the block row, while the label and cell weights stay the same
    // as in the piece row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The block number fills the label column, in place of the piece label.
        Text(text = rowNumber.toString(), modifier = Modifier.weight(LABEL_WEIGHT), style = MaterialTheme.typography.bodySmall)
        Cell(FieldFormat.formatDistance(block.distanceM), small = true)
        Cell(FieldFormat.formatTime(block.movingMillis), small = true)
        Cell(FieldFormat.formatSplit(block.avgSplitSec), small = true)
        Cell(FieldFormat.formatRate(block.avgRateSpm), small = true)
    }
}

@Composable
private fun RowScope.Cell(text: String, small: Boolean = false) {
    // small switches to bodySmall so block rows read as secondary to their piece row.
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        style = if (small) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.End,
    )
}

/**
 * This is shared by header, piece and block rows. Changing it moves all the columns together.
 */
private const val LABEL_WEIGHT = 1.6f
