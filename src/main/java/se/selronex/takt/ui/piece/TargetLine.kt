package se.selronex.takt.ui.piece

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import se.selronex.takt.R
import se.selronex.takt.core.piece.DurationText
import se.selronex.takt.core.piece.Target
import kotlin.math.roundToInt

/** Target summary from split and stroke rate; when both are missing there is no line. */
@Composable
internal fun targetLine(target: Target?): String? {
    // The split is rounded to whole seconds first, so 105.6 becomes 106. A null target gives no
    // segments.
    val segments = listOfNotNull(
        target?.splitSec?.let { stringResource(R.string.target_split, DurationText.format(it.roundToInt())) },
        target?.rateSpm?.let { stringResource(R.string.target_rate, it) },
    )
    // The split segment comes before the rate, separated by " · ".
    return if (segments.isEmpty()) null else stringResource(R.string.target_line, segments.joinToString(" · "))
}
