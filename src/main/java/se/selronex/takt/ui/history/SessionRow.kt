/*
 * Renders one history-list entry as a clickable elevated card for a stored session. The start time
 * is formatted in the device's default locale and time zone. Below it sit distance as the
 * headline, then a secondary line of average split and rate. A label appears next to the date only
 * for demo or erg sessions. The erg label, and which secondary-line template is used, are chosen
 * from the session's ergKind.
 */
package se.selronex.takt.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import se.selronex.takt.R
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.ui.row.FieldFormat
import se.selronex.takt.ui.theme.numeric

/**
 * A standard DateTimeFormatter pattern giving short weekday, day of month, short month name and
 * 24-hour time, for example "Tue 4 Mar 07:15" in an English locale.
 */
private const val DATE_PATTERN = "EEE d MMM HH:mm"

@Composable
/** Lists a session's start date in the device locale, its distance and a split/rate secondary line as a tappable card. */
fun SessionRow(session: SessionEntity, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The formatter is built on each composition from the current default locale, so weekday and
    // month names follow the device language.
    val formatter = DateTimeFormatter.ofPattern(DATE_PATTERN, Locale.getDefault())
    // The epoch-millisecond start is placed in the system time zone, so the same session shows a
    // different clock time if the device zone changes.
    val dateLabel = formatter.format(Instant.ofEpochMilli(session.startMillis).atZone(ZoneId.systemDefault()))

    // The whole card is the click target. The caller's modifier is applied first, with the row
    // test tag and full width added after it.
    ElevatedCard(
        onClick = onClick,
        modifier = modifier
            .testTag(SessionRowTags.ROW)
            .fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = dateLabel,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The demo and erg checks both test the single source value, so at most one of the
                // two labels can show.
                if (session.source == SessionSource.DEMO) {
                    Text(
                        text = stringResource(R.string.history_demo_tag),
                        modifier = Modifier.testTag(SessionRowTags.DEMO),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                if (session.source == SessionSource.ERG) {
                    // SKI and BIKE get their own label, and every other ergKind value falls back
                    // to the generic erg label.
                    val tagRes = when (session.ergKind) {
                        ErgKind.SKI -> R.string.history_ski_tag
                        ErgKind.BIKE -> R.string.history_bike_tag
                        else -> R.string.history_erg_tag
                    }
                    Text(
                        text = stringResource(tagRes),
                        modifier = Modifier.testTag(SessionRowTags.ERG),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Lead with distance; split and rate are secondary.
            Text(
                text = FieldFormat.formatDistance(session.distanceM),
                style = MaterialTheme.typography.headlineSmall.merge(MaterialTheme.typography.numeric),
            )
            // This tests ergKind regardless of source, so any session with BIKE uses the alternate
            // template. Both templates receive the same two arguments, the formatted split and
            // then the formatted rate.
            Text(
                text = stringResource(
                    if (session.ergKind == ErgKind.BIKE)
                        R.string.session_row_secondary_1000
                    else
                        R.string.session_row_secondary,
                    FieldFormat.formatSplit(session.avgSplitSec),
                    FieldFormat.formatRate(session.avgRateSpm),
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
