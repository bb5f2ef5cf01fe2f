/*
 * Renders a session's splits as a full-width column. Each split becomes one row of four
 * right-aligned cells of equal width, followed by a divider. An empty list shows only a note. The
 * public composable turns each split into display strings, and the private cell helper lays each
 * string out inside the row's scope.
 */
package se.selronex.takt.ui.session

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import se.selronex.takt.R
import se.selronex.takt.core.geo.SplitDistance
import se.selronex.takt.data.entities.SplitEntity
import se.selronex.takt.ui.row.FieldFormat

/**
 * The per-500 m breakdown: distance, split time, average rate and elapsed time at the split's end. An empty
 * list shows a short note instead.
 */
@Composable
fun SplitsTable(splits: List<SplitEntity>, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        // This check only adds the note. The forEach below still runs, but over zero items, so no
        // rows or dividers appear.
        if (splits.isEmpty()) {
            Text(
                text = stringResource(R.string.session_no_splits),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        splits.forEach { split ->
            Row(
                modifier = Modifier.testTag("splitRow").fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The index is zero-based, so the label shows the cumulative distance at the
                // split's end: index 0 gives SplitDistance.METERS, and index 2 gives three times
                // that.
                Cell(stringResource(R.string.session_split_meters, (split.index + 1) * SplitDistance.METERS))
                // The split's own duration is moving time at its end minus moving time at its
                // start. For example, a start of 120000 and an end of 225000 give 105000 ms.
                Cell(FieldFormat.formatTime(split.endMovingMillis - split.startMovingMillis))
                Cell(FieldFormat.formatRate(split.avgRateSpm))
                // Unlike the cell two lines above, this shows the total moving time up to the end
                // of the split.
                Cell(FieldFormat.formatTime(split.endMovingMillis))
            }
            HorizontalDivider()
        }
    }
}

@Composable
private fun RowScope.Cell(text: String) {
    // A weight of 1f gives each cell an equal share of the row.
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        textAlign = TextAlign.End,
        style = MaterialTheme.typography.bodyMedium,
    )
}
