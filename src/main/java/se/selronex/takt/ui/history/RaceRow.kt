/*
 * Renders one stored race as a clickable elevated card. The race's start timestamp becomes a
 * local, locale-formatted date-time label, shown beside a tertiary-coloured race label, with the
 * goal text underneath. The card and the label carry test tags from RaceRowTags so UI tests can
 * locate them.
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
import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.ui.race.RaceFormat
import se.selronex.takt.ui.theme.numeric

/**
 * Gives abbreviated weekday, day of month, abbreviated month and 24-hour time, for example "Tue 4
 * Mar 07:30" in an English locale; day and month names follow the locale passed in.
 */
private const val DATE_PATTERN = "EEE d MMM HH:mm"

/**
 * One past race on the history screen: the date/time the race started,
 * a tag marking it as a race, and its goal.
 */
@Composable
fun RaceRow(
    race: RaceEntity,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The formatter is rebuilt on each recomposition from the current default locale, so a locale
    // change takes effect the next time the row recomposes.
    val formatter =
        DateTimeFormatter.ofPattern(
            DATE_PATTERN,
            Locale.getDefault(),
        )
    // startMillis is read as epoch milliseconds and shown in the device's current zone, so the
    // same race can show a different hour after a time zone change.
    val dateTime =
        Instant.ofEpochMilli(race.startMillis)
            .atZone(ZoneId.systemDefault())
            .format(formatter)

    ElevatedCard(
        onClick = onClick,
        modifier =
            modifier
                .testTag(RaceRowTags.ROW)
                .fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = dateTime,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.history_race_tag),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                    modifier = Modifier.testTag(RaceRowTags.TAG),
                )
            }
            Text(
                text = RaceFormat.goal(race.goalType, race.goalValue),
                style = MaterialTheme.typography.headlineSmall.merge(MaterialTheme.typography.numeric),
            )
        }
    }
}
