package se.selronex.takt.ui.row

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import se.selronex.takt.ui.theme.SeafoamBright
import se.selronex.takt.ui.theme.numeric

/**
 * The shared field tile: a solid [backgroundColor] fill with a [padding] inset. Tap fires
 * [onCycle], long-press fires [onLongClick]. [warn] is reported in the value's semantics.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FieldTile(
    label: String,
    value: String,
    arrow: String? = null,
    onCycle: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    padding: Dp = 4.dp,
    backgroundColor: Color = Color.Black,
    labelColor: Color = SeafoamBright,
    valueColor: Color = Color.White,
    warn: Boolean = false,
) = Box(
    modifier = modifier
        .fillMaxSize()
        .background(backgroundColor)
        // combinedClickable so a long-press reaches onLongClick.
        .combinedClickable(onClick = onCycle, onLongClick = onLongClick)
        .padding(padding),
) { LabeledValue(label, labelColor, value, arrow, valueColor, warn) }

@Composable
fun LabeledValue(
    label: String,
    labelColor: Color,
    value: String,
    arrow: String?,
    valueColor: Color,
    warn: Boolean,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    val density = LocalDensity.current
    // The same labelSp sizes the label and the value's top inset, so the value starts below one
    // label line.
    val labelSp = tileLabelSp(maxHeight.value, density.fontScale)
    FittedValue(
        value,
        arrow,
        valueColor,
        Modifier.fillMaxSize().padding(top = labelInset(labelSp)),
        warn,
    )
    // Drawn after the value, so the label sits on top where they overlap.
    TileLabel(label, labelColor, labelSp, modifier = Modifier.align(Alignment.TopStart))
}

/**
 * The label size for a tile of [heightDp], in sp: the largest that reads ([MAX_LABEL_SP] at
 * most), but shrunk so one line of it still fits above the value's [MIN_VALUE_SP] reserve, and
 * never below [FLOOR_LABEL_SP].
 *
 * The cap divides by [fontScale] because the line is sized in sp: sp is fontScale × dp, so the
 * resulting dp — what the layout has to make room for — is divided back out.
 */
internal fun tileLabelSp(heightDp: Float, fontScale: Float = 1f): Float =
    minOf(
            (heightDp * LABEL_HEIGHT_RATIO).coerceIn(MIN_LABEL_SP, MAX_LABEL_SP),
            ((heightDp - MIN_VALUE_SP) / LABEL_LINE_RATIO) / fontScale,
        )
        .coerceAtLeast(FLOOR_LABEL_SP)

/**
 * The faint field caption. [labelSp] comes from [tileLabelSp], so there is no size logic here.
 */
@Composable
fun TileLabel(label: String, color: Color, labelSp: Float, modifier: Modifier = Modifier) =
    Text(
        label,
        modifier.testTag(LABEL_TAG).semantics {
            // Tests read the settled size through this key.
            this[LabelSp] = labelSp
        },
        color,
        fontSize = labelSp.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.1.em,
        maxLines = 1,
    )

/** The padding that lifts the value stage below a label of [labelSp] (plus a breath of gap). */
@Composable
fun labelInset(labelSp: Float): Dp =
    with(LocalDensity.current) { tileLabelLine(labelSp).sp.toDp() }

/**
 * The value stage: [value] in the numeric style at the largest size that fits both the stage's
 * width (read off a single [REFERENCE_SP] measure) and its height, with room for an optional
 * [arrow] beside it. [warn] is reported in the value's semantics.
 */
@Composable
fun FittedValue(
    value: String,
    arrow: String?,
    color: Color,
    modifier: Modifier = Modifier,
    warn: Boolean = false,
) {
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.numeric
    val refPx =
        remember(value, style) {
            measurer
                .measure(
                    value,
                    style.copy(fontSize = REFERENCE_SP.sp),
                    softWrap = false,
                    maxLines = 1,
                )
                .size
                .width
        }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        // The arrow shares the row, so reserve its footprint.
        val arrowSlot = if (arrow != null) density.density * ARROW_SLOT_RATIO else 0f
        // Width divided by pixels per sp: the value's width at REFERENCE_SP over REFERENCE_SP,
        // plus the arrow slot's density × ARROW_SLOT_RATIO. For example, 300 px wide, refPx 250,
        // density 2.5 and an arrow gives 294 / (2.5 + 1.5) = 73.5 sp. An empty value with no arrow
        // divides by zero, giving Infinity, so the height alone decides.
        val horizontal = constraints.maxWidth * WIDTH_FRACTION / (refPx / REFERENCE_SP + arrowSlot)
        // Height in sp: 0.85 × the stage's dp, divided by fontScale, so sp × fontScale dp fills
        // 85% of it.
        val available = maxHeight.value * HEIGHT_FRACTION / density.fontScale
        // Floored so a degenerate constraint never vanishes the number.
        val sp =
            minOf(horizontal, available).coerceAtLeast(minOf(MIN_VALUE_SP, available))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                value,
                Modifier.testTag(VALUE_TAG).semantics {
                    this[ValueSp] = sp
                    this[ValueWarn] = warn
                },
                color = color,
                fontSize = sp.sp,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = style,
            )
            if (arrow != null) {
                // This width in dp matches the arrowSlot reserve in the width formula:
                // ARROW_SLOT_RATIO × sp dp, which is density × ARROW_SLOT_RATIO px per sp.
                Box(Modifier.width((sp * ARROW_SLOT_RATIO).dp), Alignment.Center) {
                    Text(
                        arrow,
                        color = color,
                        fontSize = (sp * ARROW_SIZE_RATIO).sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

private const val HEIGHT_FRACTION = 0.85f // of the stage height, leaving some room, so <1

private const val WIDTH_FRACTION = 0.98f
/**
 * Text width grows in step with size, so one measure at this size gives the width per sp.
 */
private const val REFERENCE_SP = 100f
private const val ARROW_SLOT_RATIO = 0.6f
private const val ARROW_SIZE_RATIO = 0.5f

// The label: a share of the tile height, clamped: never below MIN_LABEL_SP (it must read), never
// above MAX_LABEL_SP, and at the very least FLOOR_LABEL_SP when the tile is short. The value keeps
// at least MIN_VALUE_SP of line below it.
private const val MIN_LABEL_SP = 14f
private const val MAX_LABEL_SP = 28f
private const val FLOOR_LABEL_SP = 12f
private const val MIN_VALUE_SP = 28f
const val MIN_VALUE_LINE_SP = MIN_VALUE_SP // the fit's floor

// The label's line with breathing room — the strip the value stage leaves above itself.
private const val LABEL_HEIGHT_RATIO = 0.16f // of the tile height, clamped to [MIN,MAX]
private const val LABEL_LINE_RATIO = 1.4f
/**
 * This is the strip tileLabelSp keeps clear of the value: labelSp × 1.4 × fontScale dp.
 */
fun tileLabelLine(labelSp: Float) = labelSp * LABEL_LINE_RATIO

const val LABEL_TAG = "tile_label"
const val VALUE_TAG = "tile_value"

/** The value's settled size (sp) — a test reads it to witness the fit actually stuck. */
val ValueSp = SemanticsPropertyKey<Float>("valueSp")

/** Whether the value is flagged as a warning. */
val ValueWarn = SemanticsPropertyKey<Boolean>("valueWarn")

/** The label's size (sp). */
val LabelSp = SemanticsPropertyKey<Float>("labelSp")
