package se.selronex.takt.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import se.selronex.takt.R
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.ui.row.FieldFormat
import se.selronex.takt.ui.theme.numeric

/**
 * The session's totals and averages, one labelled line each. Heart rate, power, drag and machine
 * lines appear only when the session has them; [avgPowerW] comes from the chart's strokes.
 */
@Composable
internal fun Summary(session: SessionEntity, avgPowerW: Int?) {
    // No title: the chart below is the "Result" section, this card heads the screen.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp),
    ) { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SummaryLine(stringResource(R.string.session_distance), FieldFormat.formatDistance(session.distanceM))
        SummaryLine(stringResource(R.string.session_time), FieldFormat.formatTime(session.movingMillis))
        SummaryLine(
            stringResource(if (session.ergKind == ErgKind.BIKE) R.string.session_avg_split_1000 else R.string.session_avg_split),
            FieldFormat.formatSplit(session.avgSplitSec),
        )
        SummaryLine(stringResource(R.string.session_avg_rate), FieldFormat.formatRate(session.avgRateSpm))
        SummaryLine(stringResource(R.string.session_strokes), session.strokes.toString())
        SessionMath.distancePerStroke(session.distanceM, session.strokes)?.let {
            SummaryLine(stringResource(R.string.session_dps), String.format(Locale.ROOT, "%.1f m", it))
        }
        session.avgHeartRate?.let { SummaryLine(stringResource(R.string.session_avg_hr), it.toString()) }
        session.maxHeartRate?.let { SummaryLine(stringResource(R.string.session_max_hr), it.toString()) }
        avgPowerW?.let { SummaryLine(stringResource(R.string.session_avg_power), "$it W") }
        session.dragFactor?.let { SummaryLine(stringResource(R.string.session_drag), it.toString()) }
        session.ergSerial?.let { SummaryLine(stringResource(R.string.session_machine), it) }
    } }
}

@Composable
private fun SummaryLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium.merge(MaterialTheme.typography.numeric),
            textAlign = TextAlign.End,
        )
    }
}
