/*
 * Builds the setup screen where a piece is chosen and configured. A tab picks the kind: repeat,
 * distance, time, intervals or open. The shared cards then set a target split and rate, the
 * metronome and the start, and a button arms the piece or hands it to a workout. Data moves one
 * way: every value shown is read from the SetupState that PieceSetupViewModel emits, and every
 * tab, chip and field sends its edit back through a view-model setter, so this file keeps no form
 * values. Its only local state is the arming flag, which the confirm button and the repeat chip
 * share to block repeat taps. Error display compares each value with the SetupState range
 * constants and shows RangeText messages, while state.canArm alone decides whether the button is
 * enabled.
 */
package se.selronex.takt.ui.piece

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import se.selronex.takt.R
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.ui.theme.numeric

/** Distance quick picks, in meters. */
private val QUICK_METERS = listOf(500, 1_000, 2_000, 5_000)

/** Time quick picks, in seconds. */
internal val QUICK_TIME_SECONDS = listOf(
    10 * 60,
    20 * 60,
    30 * 60,
    40 * 60,
)

/** Most digits kept from a number typed by hand. */
private const val MAX_DIGITS = 6

/** Most digits kept from a rate typed by hand; the value is then range-checked. */
private const val MAX_RATE_DIGITS = 3

/** Work-leg prefills (interval work, seconds). */
private val QUICK_WORK_SECONDS = listOf(
    30,
    60,
    2 * 60,
    4 * 60,
)

/** Target split prefills, in seconds. */
private val QUICK_SPLIT_SECONDS = listOf(
    105,
    110,
    2 * 60,
    130,
    140,
)

/** Rest-leg prefills (interval rest, seconds). */
internal val QUICK_REST_SECONDS = listOf(
    30,
    60,
    90,
    120,
)

/** Minimum touch-target height for the controls on this screen. */
private val TouchTarget = 56.dp

/**
 * Setup screen: pick a piece, set its target, metronome and start, then arm it.
 *
 * @param adding true when the piece is added to a workout rather than started;
 *   hides the open and repeat tabs and hands the step to [onSelect].
 * @param editing true when an existing step is being edited; the confirm
 *   button then reads as save.
 */
@Composable
fun PieceSetupScreen(
    onArmed: () -> Unit,
    viewModel: PieceSetupViewModel,
    adding: Boolean = false,
    editing: Boolean = false,
    onSelect: (WorkoutStep) -> Unit = {},
) {
    // collectAsState recomposes the screen on each emission of viewModel.state, and everything
    // below reads this one snapshot of it.
    val state by viewModel.state.collectAsState()
    // This scope belongs to the composition, so a suspending arm started from it is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Set on the first tap so a second tap can't arm twice.
    val arming = remember { mutableStateOf(false) }
    // The spec is nullable and is read with ?. below. It feeds the preview's summary and target
    // line.
    val spec = state.spec()
    // The last piece serves three purposes: it decides whether the repeat tab shows, it supplies
    // that tab's title, and it can hide the start choice.
    val last = state.lastPieceSpec
    val lastWorkout = state.lastWorkout
    // When adding to a workout the open and repeat tabs are hidden; the repeat
    // tab also needs a last piece or a last workout to reuse.
    val tabs = Tab.entries.filter {
        when (it) {
            // Example: not adding, with no last piece but a last workout, the repeat tab is shown.
            // Not adding with neither one, it is dropped.
            Tab.REPEAT -> !adding && (last != null || lastWorkout != null)
            Tab.OPEN -> !adding
            else -> true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // state.tab can name a tab that was filtered out, such as REPEAT while adding. indexOf
        // then gives -1, which is coerced to 0 so TabRow always gets a valid index. No Tab reads
        // as selected in that case, because selected compares against state.tab itself.
        val selectedIndex = tabs.indexOf(state.tab).coerceAtLeast(0)
        TabRow(selectedTabIndex = selectedIndex) {
            tabs.forEach { tab ->
                Tab(
                    selected = state.tab == tab,
                    onClick = { viewModel.selectTab(tab) },
                    text = { Text(tabTitle(tab, last?.label())) },
                    modifier = Modifier.heightIn(min = TouchTarget),
                )
            }
        }

        // The body follows state.tab, not the filtered tab list, so a hidden tab's form is still
        // drawn if the state holds that tab.
        when (state.tab) {
            Tab.REPEAT -> {
                // With no last workout, nothing is drawn inside this branch.
                lastWorkout?.let { workout ->
                    SetupCard {
                        WorkoutChip(workout.name) {
                            // The chip shares the arming flag with the confirm button.
                            // armLastWorkout is not awaited, onArmed runs right after it, and the
                            // flag is not cleared on this path.
                            if (!arming.value) {
                                arming.value = true
                                viewModel.armLastWorkout()
                                onArmed()
                            }
                        }
                    }
                }
            }

            Tab.DISTANCE -> SetupCard {
                // Each chip shows the plain meter count, for example 2000 reads "2000". A chip is
                // highlighted only when distanceMeters equals its value.
                QuickPicks(QUICK_METERS, state.distanceMeters, { "$it" }) {
                    viewModel.setDistanceMeters(it)
                }
                // The chips and this field call the same setter. Picking 1000 therefore fills the
                // field with 1000, and typing 1000 highlights that chip.
                NumberField(
                    value = state.distanceMeters,
                    label = stringResource(R.string.setup_distance_field),
                    modifier = Modifier.testTag(PieceSetupTags.DISTANCE_FIELD),
                    onChange = viewModel::setDistanceMeters,
                    isError = state.distanceMeters.outside(SetupState.DISTANCE_RANGE),
                    errorMessage = RangeText.meters(
                        SetupState.DISTANCE_RANGE.first,
                        SetupState.DISTANCE_RANGE.last,
                    ),
                )
            }

            Tab.TIME -> SetupCard {
                // The label renders seconds as m:ss, so 1200 becomes 1200 / 60 = 20 and 1200 % 60
                // = 0, giving "20:00".
                QuickPicks(QUICK_TIME_SECONDS, state.timeSeconds, { "%d:%02d".format(it / 60, it % 60) }) {
                    viewModel.setTimeSeconds(it)
                }
                DurationField(
                    seconds = state.timeSeconds,
                    label = stringResource(R.string.setup_time_field),
                    onChange = viewModel::setTimeSeconds,
                    isError = state.timeSeconds.outside(SetupState.TIME_SECONDS_RANGE),
                    errorText = RangeText.duration(
                        SetupState.TIME_SECONDS_RANGE.first,
                        SetupState.TIME_SECONDS_RANGE.last,
                    ),
                    testTagPrefix = PieceSetupTags.TIME_FIELD,
                )
            }

            Tab.INTERVALS -> SetupCard {
                IntervalsForm(state, viewModel)
            }

            // An open piece takes no numbers, so its card has no content.
            Tab.OPEN -> SetupCard {}
        }

        // The target form shows on every tab except repeat, including open.
        if (state.tab != Tab.REPEAT) SetupCard { TargetForm(state, viewModel) }

        SetupCard { MetronomeRow(state, viewModel) }

        // No start choice for an open piece, whether picked or repeated.
        if (state.tab != Tab.OPEN && (state.tab != Tab.REPEAT || last !is PieceSpec.Open)) {
            // Examples: repeat with a last distance piece shows the choice. Repeat with a last
            // open piece hides it. Repeat with no last piece shows it, because null is not
            // PieceSpec.Open.
            StartChoice(state.startMode) { viewModel.setStartMode(it) }
        }

        // The preview appears only when state.canArm holds. Even then, a null spec or label draws
        // nothing.
        val summary = if (state.canArm()) spec?.label() else null
        if (summary != null) SpecPreview(summary, targetLine(spec?.target))

        Button(
            onClick = {
                if (!arming.value) {
                    // The flag is set before anything is dispatched, so a second tap arriving
                    // before recomposition still finds it true.
                    arming.value = true
                    // Outside adding, arming runs in the coroutine, and armSetup clears the flag
                    // again if arm fails.
                    when {
                        // Adding hands the step over; without a step the
                        // button can be tapped again.
                        adding -> viewModel.step()?.let(onSelect) ?: run { arming.value = false }
                        else -> scope.launch { armSetup(viewModel, onArmed, arming) }
                    }
                }
            },
            enabled = state.canArm(),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp),
            shape = MaterialTheme.shapes.large,
        ) { Text(stringResource(buttonLabel(adding, editing))) }
    }
}

/** Chip naming the last workout on the repeat tab; tapping it arms that workout. */
@Composable
private fun WorkoutChip(name: String, onClick: () -> Unit) {
    // The workout name is formatted into the chip's string resource.
    AssistChip(
        onClick = onClick,
        label = { Text(stringResource(R.string.setup_workout_chip, name)) },
        modifier = Modifier.heightIn(min = TouchTarget),
    )
}

/**
 * A full-width card whose content sits in a padded Column with 12dp gaps. The ColumnScope receiver
 * lays callers' children out vertically and lets them use Column modifiers.
 */
@Composable
private fun SetupCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/**
 * Draws the summary large, with the target line below it only when target is non-null. Both merge
 * the theme's numeric style into their text style.
 */
@Composable
private fun SpecPreview(summary: String, target: String?) {
    val container = MaterialTheme.colorScheme.primaryContainer
    val onContainer = MaterialTheme.colorScheme.onPrimaryContainer
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(container, MaterialTheme.shapes.medium)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                summary,
                style = MaterialTheme.typography.headlineSmall.merge(MaterialTheme.typography.numeric),
                color = onContainer,
            )
            target?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.titleMedium.merge(MaterialTheme.typography.numeric),
                    color = onContainer,
                )
            }
        }
    }
}

/**
 * When only a last workout exists, lastSummary is null and the plain repeat title is used.
 */
@Composable
private fun tabTitle(tab: Tab, lastSummary: String?): String = when (tab) {
    Tab.REPEAT -> if (lastSummary == null) {
        stringResource(R.string.setup_tab_repeat_plain)
    } else {
        stringResource(R.string.setup_tab_repeat, lastSummary)
    }

    Tab.DISTANCE -> stringResource(R.string.setup_tab_distance)
    Tab.TIME -> stringResource(R.string.setup_tab_time)
    Tab.INTERVALS -> stringResource(R.string.setup_tab_intervals)
    Tab.OPEN -> stringResource(R.string.setup_tab_open)
}

/**
 * A row of single-choice chips for preset values. Each chip takes weight 1, so the four distance
 * picks get a quarter of the row each and the five split picks a fifth each. A null selected
 * highlights none of them.
 */
@Composable
fun QuickPicks(
    values: List<Int>,
    selected: Int?,
    label: @Composable (Int) -> String,
    onPick: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        values.forEach { value ->
            FilterChip(
                selected = selected == value,
                onClick = { onPick(value) },
                label = {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Labels stay on one line without wrapping, because narrow chips share the
                        // row equally.
                        Text(
                            label(value),
                            style = MaterialTheme.typography.titleSmall.merge(MaterialTheme.typography.numeric),
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(TouchTarget),
            )
        }
    }
}

/** Whether the value is missing or outside [range]. */
fun Int?.outside(range: IntRange): Boolean = this == null || this !in range

/**
 * Accepts only digits. Other characters are stripped, the first six digits are kept and parsed,
 * and empty text becomes null. Examples: "1,5a00" gives 1500 and "1234567" gives 123456. A minus
 * sign is stripped, so the value is never negative.
 */
@Composable
fun NumberField(
    value: Int?,
    label: String,
    onChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    errorMessage: String? = null,
) {
    // The text is rebuilt from value on every recomposition, so the field shows the number held in
    // state, not the raw keystrokes.
    OutlinedTextField(
        value = value?.toString().orEmpty(),
        onValueChange = { raw -> onChange(raw.filter(Char::isDigit).take(MAX_DIGITS).toIntOrNull()) },
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        supportingText = errorText(isError, errorMessage),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = TouchTarget),
    )
}

/**
 * editing is checked first, so when both flags are true the button reads as save.
 */
@Composable
private fun buttonLabel(adding: Boolean, editing: Boolean): Int = when {
    editing -> R.string.setup_save
    adding -> R.string.setup_add
    else -> R.string.setup_go
}

/** Supporting text shown only for an error that has a message. */
private fun errorText(isError: Boolean, text: String?): (@Composable () -> Unit)? =
    if (isError && text != null) {
        { Text(text) }
    } else {
        // Returning null rather than an empty lambda leaves the field with no supporting line at
        // all.
        null
    }

/**
 * Unlike the distance and time fields, an empty split is not an error here: the split only errors
 * when set and outside SPLIT_SECONDS_RANGE. Split text the field cannot parse goes to
 * setTargetSplitMalformed instead.
 */
@Composable
private fun TargetForm(state: SetupState, model: PieceSetupViewModel) {
    Text(stringResource(R.string.setup_target_title), style = MaterialTheme.typography.titleMedium)
    QuickPicks(QUICK_SPLIT_SECONDS, state.targetSplitSeconds, { "%d:%02d".format(it / 60, it % 60) }) {
        model.setTargetSplitSeconds(it)
    }
    DurationField(
        seconds = state.targetSplitSeconds,
        label = stringResource(R.string.setup_target_split),
        onChange = { model.setTargetSplitSeconds(it) },
        isError = state.targetSplitSeconds?.let { it !in SetupState.SPLIT_SECONDS_RANGE } ?: false,
        errorText = RangeText.duration(
            SetupState.SPLIT_SECONDS_RANGE.first,
            SetupState.SPLIT_SECONDS_RANGE.last,
        ),
        onMalformedChange = model::setTargetSplitMalformed,
        testTagPrefix = PieceSetupTags.SPLIT_FIELD,
    )
    // The rate is held in state as raw text, not a number, and blank text means no target rate.
    val rateText = state.targetRateText
    val rate = rateText.toIntOrNull()
    // Blank text gives no error. Otherwise an error shows when the text does not parse or parses
    // to a value outside TARGET_RATE_RANGE.
    val rateError = rateText.isNotBlank() &&
        (rate == null || rate !in SetupState.TARGET_RATE_RANGE)
    // Input keeps at most three digits, so "2a45" becomes "245" and "1234" becomes "123". Range
    // checking then happens through rateError above.
    OutlinedTextField(
        value = rateText,
        onValueChange = { raw ->
            model.setTargetRateText(raw.filter(Char::isDigit).take(MAX_RATE_DIGITS))
        },
        label = { Text(stringResource(R.string.setup_target_rate)) },
        singleLine = true,
        isError = rateError,
        supportingText = errorText(
            rateError,
            RangeText.rate(
                SetupState.TARGET_RATE_RANGE.first,
                SetupState.TARGET_RATE_RANGE.last,
            ),
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TouchTarget),
    )
}

/**
 * The metronome mode choice. The modes are disabled (not hidden) without a
 * target rate, with a line saying why.
 */
@Composable
private fun MetronomeRow(state: SetupState, model: PieceSetupViewModel) {
    // Whether the modes are usable comes from state.targetRate(), not from parsing rateText here.
    val usable = state.targetRate() != null
    Text(stringResource(R.string.setup_metronome_title), style = MaterialTheme.typography.titleMedium)
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // itemShape receives each mode's index and the total count, so only the first and last
        // buttons get rounded outer ends.
        MetronomeMode.entries.forEachIndexed { index, mode ->
            SegmentedButton(
                selected = state.metronomeMode == mode,
                onClick = { model.setMetronomeMode(mode) },
                enabled = usable,
                shape = SegmentedButtonDefaults.itemShape(index, MetronomeMode.entries.size),
                label = { Text(metronomeLabel(mode), maxLines = 1) },
                modifier = Modifier.heightIn(min = TouchTarget),
            )
        }
    }
    // The reason line shows only while the modes are disabled.
    if (!usable) {
        Text(
            stringResource(R.string.setup_metronome_needs_rate),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Lays out the interval count, a distance-or-time toggle for the work leg, the matching work
 * field, and rest picks with a rest field.
 */
@Composable
private fun IntervalsForm(state: SetupState, model: PieceSetupViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NumberField(
            value = state.intervalCount,
            label = stringResource(R.string.setup_interval_count),
            onChange = model::setIntervalCount,
            isError = state.intervalCount.outside(SetupState.INTERVAL_COUNT_RANGE),
            errorMessage = RangeText.count(
                SetupState.INTERVAL_COUNT_RANGE.first,
                SetupState.INTERVAL_COUNT_RANGE.last,
            ),
        )
        // Two segments with itemShape(0, 2) and (1, 2). Both segments read the single flag
        // intervalWorkIsDistance, so exactly one of them is selected.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            SegmentedButton(
                selected = state.intervalWorkIsDistance,
                onClick = { model.setIntervalWorkIsDistance(true) },
                shape = SegmentedButtonDefaults.itemShape(0, 2),
                label = { Text(stringResource(R.string.setup_work_distance)) },
                modifier = Modifier.heightIn(min = TouchTarget),
            )
            SegmentedButton(
                selected = !state.intervalWorkIsDistance,
                onClick = { model.setIntervalWorkIsDistance(false) },
                shape = SegmentedButtonDefaults.itemShape(1, 2),
                label = { Text(stringResource(R.string.setup_work_time)) },
                modifier = Modifier.heightIn(min = TouchTarget),
            )
        }
        // Only the field for the chosen work kind is drawn. Work meters are checked against the
        // same DISTANCE_RANGE as the distance tab.
        if (state.intervalWorkIsDistance) {
            NumberField(
                value = state.intervalWorkMeters,
                label = stringResource(R.string.setup_work_meters),
                onChange = model::setIntervalWorkMeters,
                isError = state.intervalWorkMeters.outside(SetupState.DISTANCE_RANGE),
                errorMessage = RangeText.meters(
                    SetupState.DISTANCE_RANGE.first,
                    SetupState.DISTANCE_RANGE.last,
                ),
            )
        } else {
            QuickPicks(QUICK_WORK_SECONDS, state.intervalWorkSeconds, { "%d:%02d".format(it / 60, it % 60) }) {
                model.setIntervalWorkSeconds(it)
            }
            // Work seconds use TIME_SECONDS_RANGE, the same range as the time tab, while rest uses
            // its own REST_SECONDS_RANGE.
            DurationField(
                seconds = state.intervalWorkSeconds,
                label = stringResource(R.string.setup_work_time_field),
                onChange = model::setIntervalWorkSeconds,
                isError = state.intervalWorkSeconds.outside(SetupState.TIME_SECONDS_RANGE),
                errorText = RangeText.duration(
                    SetupState.TIME_SECONDS_RANGE.first,
                    SetupState.TIME_SECONDS_RANGE.last,
                ),
                testTagPrefix = PieceSetupTags.WORK_FIELD,
            )
        }
        // The rest presets read "0:30", "1:00", "1:30" and "2:00". For example, 90 gives 1 minute
        // and 30 seconds.
        QuickPicks(QUICK_REST_SECONDS, state.intervalRestSeconds, { "%d:%02d".format(it / 60, it % 60) }) {
            model.setIntervalRestSeconds(it)
        }
        DurationField(
            seconds = state.intervalRestSeconds,
            label = stringResource(R.string.setup_rest_field),
            onChange = model::setIntervalRestSeconds,
            isError = state.intervalRestSeconds.outside(SetupState.REST_SECONDS_RANGE),
            errorText = RangeText.duration(
                SetupState.REST_SECONDS_RANGE.first,
                SetupState.REST_SECONDS_RANGE.last,
            ),
            testTagPrefix = PieceSetupTags.REST_FIELD,
        )
    }
}

/**
 * FlowRow wraps the chips onto further lines when they don't fit across.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StartChoice(selected: Start, onSelect: (Start) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Start.OPTIONS.forEach { mode ->
            val value = Start(mode)
            // A chip is selected when selected == Start(mode), so the wrapped option and the
            // current start are compared by Start's equality.
            FilterChip(
                selected = selected == value,
                onClick = { onSelect(value) },
                label = { Text(startLabel(mode)) },
                modifier = Modifier.heightIn(min = TouchTarget),
            )
        }
    }
}

/** Arms the set-up piece; on success hands over to [onArmed], else frees the button for another tap. */
private suspend fun armSetup(
    viewModel: PieceSetupViewModel,
    onArmed: () -> Unit,
    arming: MutableState<Boolean>,
) {
    // arm suspends until it reports success. True hands over to onArmed, while false clears the
    // flag so the button can be tapped again.
    if (viewModel.arm()) onArmed() else arming.value = false
}

/**
 * The when is exhaustive, so adding a MetronomeMode entry requires a label branch here.
 */
@Composable
private fun metronomeLabel(mode: MetronomeMode): String = when (mode) {
    MetronomeMode.OFF -> stringResource(R.string.setup_metronome_off)
    MetronomeMode.BEEP -> stringResource(R.string.setup_metronome_beep)
}

/** A [Start.OPTIONS] entry: null starts on the first stroke, a number counts down that many seconds. */
@Composable
private fun startLabel(mode: Int?): String =
    if (mode == null) stringResource(R.string.setup_start_first_stroke) else stringResource(R.string.setup_start_seconds, mode)
