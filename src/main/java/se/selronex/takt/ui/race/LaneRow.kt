/*
 * Draws one erg lane of a race screen as a tinted row: a lane-colour stripe, the lane number, a
 * text column with name, pace and rate and status lines, and the distance with its gap. LaneRow
 * decides the text sizes. In adaptive mode it measures its constraints, builds a LaneTextSizes and
 * passes it to LaneRowContent. Otherwise it passes null, and every text keeps its theme style
 * through sized. LaneRowContent uses the stacked flag to choose where the distance and gap go, and
 * laneStatus supplies the coloured status lines.
 */
package se.selronex.takt.ui.race

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.record.ErgLink
import se.selronex.takt.ui.theme.RowPalette
import se.selronex.takt.ui.theme.numeric
import se.selronex.takt.R

/** Rows narrower than this stack the distance above the lane name instead of beside it. */
private val STACKED_BELOW = 520.dp

/** Text sizes derived from the row's measured size; null when the row is not adaptive. */
private class LaneTextSizes(
    val distance: TextUnit,
    val name: TextUnit,
    val stats: TextUnit,
    /** Whether the distance is stacked into the text column. */
    val stacked: Boolean,
)

/**
 * Shares of the row's height, in sp, used for the distance, name and stats sizes before width caps
 * and the min/max clamps apply.
 */
private const val DISTANCE_RATIO = 0.42f
private const val NAME_RATIO = 0.17f
private const val STATS_RATIO = 0.15f
/**
 * Multiplier from font size to line height in sized. For example, a 20 sp font gets a 22 sp line
 * height.
 */
private const val LINE_HEIGHT = 1.1f
private const val MIN_DISTANCE_SP = 48f
private const val MAX_DISTANCE_SP = 112f
private const val MIN_NAME_SP = 16f
private const val MAX_NAME_SP = 32f
private const val MIN_STATS_SP = 14f
private const val MAX_STATS_SP = 28f

/** The distance glyph's cap as a share of the row's width. */
private const val DISTANCE_WIDTH_RATIO = 0.12f
/**
 * Cap on the name and stats sizes as a share of the row's width, applied only when stacked.
 */
private const val STACKED_TEXT_WIDTH_RATIO = 0.05f
/**
 * Replaces DISTANCE_WIDTH_RATIO when stacked, so the distance can grow wider on its own line.
 */
private const val STACKED_DISTANCE_WIDTH_RATIO = 0.17f

/**
 * Alpha of the palette value colour painted behind the whole row.
 */
private const val ROW_ALPHA = 0.08f

/**
 * One erg lane: a colour stripe, the lane number, name, pace and stroke rate,
 * status lines, and the distance with the gap.
 *
 * When [adaptive], text sizes are derived from the row's measured height, capped
 * by its width, and narrow rows stack the distance into the text column.
 * Otherwise the row fills the width at its intrinsic height.
 */
@Composable
fun LaneRow(
    position: Int,
    name: String,
    distance: String,
    pace: String,
    rate: String,
    gap: String?,
    finish: String?,
    falseStart: Boolean,
    link: ErgLink,
    kind: ErgKind,
    palette: RowPalette,
    laneColor: Color,
    armed: Boolean,
    modifier: Modifier = Modifier,
    adaptive: Boolean = false,
) {
    // Only this branch measures anything. The other branch leaves sizes null, so LaneRowContent
    // never stacks there.
    if (adaptive) {
        BoxWithConstraints(modifier.fillMaxWidth()) {
            val heightSp = with(LocalDensity.current) { maxHeight.toSp().value }
            val widthSp = with(LocalDensity.current) { maxWidth.toSp().value }
            // The stacked decision compares dp to dp. Only the size arithmetic below works in sp
            // floats.
            val stacked = maxWidth < STACKED_BELOW
            // Width caps; the name and stats are only capped when stacked.
            val distanceWidth =
                widthSp * if (stacked) STACKED_DISTANCE_WIDTH_RATIO else DISTANCE_WIDTH_RATIO
            // Float.MAX_VALUE makes the min() below pick the height share, so unstacked name and
            // stats follow height alone.
            val nameWidth =
                if (stacked) widthSp * STACKED_TEXT_WIDTH_RATIO else Float.MAX_VALUE
            // Each size is the smaller of height share and width cap, then clamped, so the floor
            // wins over the cap. For a 120 sp tall, 800 dp wide row: distance min(50.4, 96) gives
            // 50.4, name gives 20.4, stats gives 18. For a row 200 sp tall and 400 dp wide
            // (stacked): distance min(84, 68) gives 68, name min(34, 20) gives 20, stats gives 20.
            // At 200 dp wide the distance cap of 34 is raised to 48.
            LaneRowContent(
                position = position,
                name = name,
                distance = distance,
                pace = pace,
                rate = rate,
                gap = gap,
                finish = finish,
                falseStart = falseStart,
                link = link,
                kind = kind,
                palette = palette,
                laneColor = laneColor,
                armed = armed,
                sizes =
                    LaneTextSizes(
                        distance =
                            min(heightSp * DISTANCE_RATIO, distanceWidth).coerceIn(
                                MIN_DISTANCE_SP,
                                MAX_DISTANCE_SP,
                            ).sp,
                        name = min(heightSp * NAME_RATIO, nameWidth).coerceIn(MIN_NAME_SP, MAX_NAME_SP).sp,
                        stats = min(heightSp * STATS_RATIO, nameWidth).coerceIn(MIN_STATS_SP, MAX_STATS_SP).sp,
                        stacked = stacked,
                    ),
                modifier = Modifier.fillMaxSize(),
            )
        }
    } else {
        // The intrinsic minimum height gives the row a finite height, so the stripe's
        // fillMaxHeight matches the content instead of stretching.
        LaneRowContent(
            position = position,
            name = name,
            distance = distance,
            pace = pace,
            rate = rate,
            gap = gap,
            finish = finish,
            falseStart = falseStart,
            link = link,
            kind = kind,
            palette = palette,
            laneColor = laneColor,
            armed = armed,
            sizes = null,
            modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min),
        )
    }
}

@Composable
private fun LaneRowContent(
    position: Int,
    name: String,
    distance: String,
    pace: String,
    rate: String,
    gap: String?,
    finish: String?,
    falseStart: Boolean,
    link: ErgLink,
    kind: ErgKind,
    palette: RowPalette,
    laneColor: Color,
    armed: Boolean,
    sizes: LaneTextSizes?,
    modifier: Modifier,
) {
    // Resolved once per composition. The loop below draws the lines in list order.
    val status = laneStatus(link, finish, falseStart, armed, palette)
    val type = MaterialTheme.typography
    // A null sizes means not stacked, so the non-adaptive row always uses the side-by-side layout.
    val stacked = sizes?.stacked == true

    // Merged semantics make the row's texts one accessibility node. The medium shape clips the
    // tint to rounded corners.
    Row(
        modifier =
            modifier
                .testTag(LaneRowTags.ROW)
                .semantics(mergeDescendants = true) {}
                .background(palette.value.copy(alpha = ROW_ALPHA), MaterialTheme.shapes.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lane colour stripe.
        Box(Modifier.width(6.dp).fillMaxHeight().background(laneColor))
        // The lane number uses the distance size, so it scales together with the distance.
        Text(
            text = "$position",
            modifier = Modifier.padding(horizontal = 12.dp).widthIn(min = 24.dp),
            color = palette.value,
            style = type.headlineLarge.merge(type.numeric).sized(sizes?.distance),
        )
        // The weight lets this column take all width left after the stripe, the number and any
        // trailing distance column. The end padding stands in for the trailing column's padding,
        // which is absent when stacked.
        Column(
            modifier = Modifier.weight(1f).padding(vertical = 8.dp).padding(end = if (stacked) 12.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // When stacked, the distance sits above the name, and its gap moves into the name row
            // below. That is why gap is null here.
            if (stacked) {
                DistanceTexts(
                    distance = distance,
                    gap = null,
                    palette = palette,
                    sizes = sizes,
                    modifier = Modifier,
                )
            }
            // The name, the first Text here, takes the leftover width, so a long name is cut with
            // an ellipsis and never pushes the gap out.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weighted, so the gap beside it is measured first and the name ellipsizes.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = palette.label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = type.titleMedium.sized(sizes?.name),
                )
                // The gap appears here only when stacked. Otherwise DistanceTexts shows it in the
                // trailing column, so it is never drawn twice.
                if (stacked && gap != null) {
                    Text(
                        gap,
                        color = palette.label,
                        maxLines = 1,
                        style = type.titleMedium.merge(type.numeric).sized(sizes?.name),
                    )
                }
            }
            // Pace and rate are formatted into a string resource chosen by kind. Bikes use their
            // own resource.
            Text(
                text =
                    stringResource(
                        if (kind == ErgKind.BIKE) R.string.race_lane_stats_1000 else R.string.race_lane_stats,
                        pace,
                        rate,
                    ),
                color = palette.label,
                maxLines = 1,
                style = type.bodyMedium.merge(type.numeric).sized(sizes?.stats),
            )
            // One line per status, in its own colour.
            for ((text, color) in status) {
                // The status lines use the stats size, so in adaptive mode they scale with the
                // stats line above.
                Text(
                    modifier = Modifier.testTag(LaneRowTags.STATUS),
                    text = text,
                    color = color,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = type.labelLarge.sized(sizes?.stats),
                )
            }
        }
        // This trailing column exists only side by side. Its end alignment right-aligns the
        // distance and gap within it.
        if (!stacked) {
            Column(Modifier.padding(horizontal = 12.dp), horizontalAlignment = Alignment.End) {
                DistanceTexts(distance = distance, gap = gap, palette = palette, sizes = sizes, modifier = Modifier)
            }
        }
    }
}

/** The distance, then the gap if there is one. */
@Composable
private fun DistanceTexts(
    distance: String,
    gap: String?,
    palette: RowPalette,
    sizes: LaneTextSizes?,
    modifier: Modifier,
) {
    // The distance uses the palette value colour and the gap uses the label colour, the same as
    // the name row.
    val type = MaterialTheme.typography
    Text(
        text = distance,
        modifier = modifier,
        color = palette.value,
        maxLines = 1,
        style = type.headlineSmall.merge(type.numeric).sized(sizes?.distance),
    )
    // The gap is sized like the name, not the distance, so it reads as secondary.
    if (gap != null) {
        Text(
            gap,
            color = palette.label,
            maxLines = 1,
            style = type.titleMedium.merge(type.numeric).sized(sizes?.name),
        )
    }
}

/**
 * The status lines a lane shows, in order — link lost, connection progress while
 * armed, false start, finished — each as its upper-cased text paired with its
 * colour.
 */
@Composable
private fun laneStatus(
    link: ErgLink,
    finish: String?,
    falseStart: Boolean,
    armed: Boolean,
    palette: RowPalette,
) = listOfNotNull(
    if (link == ErgLink.LOST) {
        // A lost link shows in the warn colour and suppresses the connection line below.
        stringResource(R.string.row_link_lost).uppercase() to palette.warn
    } else {
        null
    },
    if (armed && link != ErgLink.LOST) {
        // Only shown while armed. CONNECTED uses the gps colour, and any other non-lost link reads
        // as connecting in the label colour.
        stringResource(
            if (link == ErgLink.CONNECTED) R.string.race_lane_connected else R.string.race_lane_connecting,
        ).uppercase() to if (link == ErgLink.CONNECTED) palette.gps else palette.label
    } else {
        null
    },
    if (falseStart) stringResource(R.string.race_false_start).uppercase() to palette.warn else null,
    if (finish != null) {
        // The finish value is formatted into the finished string before upper-casing. A non-null
        // finish and a false start can both show at once.
        stringResource(R.string.race_finished, finish).uppercase() to palette.accent
    } else {
        null
    },
)

/** Applies [size] with a proportional line height; a null size keeps the style. */
private fun TextStyle.sized(size: TextUnit?): TextStyle =
    if (size == null) this else copy(fontSize = size, lineHeight = size * LINE_HEIGHT)
