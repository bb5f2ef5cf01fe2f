package se.selronex.takt.ui.piece

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

// At most 2 digits in each field; seconds are zero-padded to 2 digits.
private const val MAX_BOX_DIGITS = 2
private const val SECONDS_DIGITS = 2

private const val SECONDS_PER_MINUTE = 60

val DurationKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)

/**
 * An MM:SS duration field. Its state is two fields (minutes / seconds);
 * [onChange] gets the total seconds, or null when both fields are empty or the seconds are ≥60.
 */
@Composable
fun DurationField(
    seconds: Int?,
    label: String,
    onChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    errorText: String? = null,
    // Reports whether the entered seconds are malformed (≥60).
    onMalformedChange: (Boolean) -> Unit = {},
    // Prefix for the minutes/seconds test tags; null → the label is used.
    testTagPrefix: String? = null,
) {
    // Separate minutes and seconds state, initialised from seconds.
    var minutesValue by remember { mutableStateOf(TextFieldValue(seconds?.let { (it / SECONDS_PER_MINUTE).toString() } ?: "")) }
    var secondsValue by remember { mutableStateOf(TextFieldValue(seconds?.let { secondsText(it) } ?: "")) }
    // This is the minutes text from the last composition. onValueChange compares against it so
    // that focus moves on only when the field grows to two digits, not when a full field is
    // edited.
    val minutesText = minutesValue.text

    // Updates both fields and reports to both callbacks.
    fun report(newMinutes: TextFieldValue, newSeconds: TextFieldValue) {
        minutesValue = newMinutes
        secondsValue = newSeconds
        // Both fields are set before the callbacks run, and the malformed flag is reported before
        // the total.
        onMalformedChange(isMalformed(newSeconds.text))
        onChange(totalOf(newMinutes.text, newSeconds.text))
    }

    // Takes up an outside value only when it differs from what was typed, not an echo of
    // the field's own input.
    LaunchedEffect(seconds) {
        // Only an external value that differs from the current fields overwrites them. When the
        // parent echoes back the total it just got, the typed text and cursor stay as they are. A
        // null from outside never clears the fields.
        if (seconds != null && seconds != totalOf(minutesValue.text, secondsValue.text)) {
            // An outside value of 125 fills the fields with "2" and "05".
            minutesValue = TextFieldValue((seconds / SECONDS_PER_MINUTE).toString())
            secondsValue = TextFieldValue(secondsText(seconds))
            // The outside value is well-formed, so the flag is cleared.
            onMalformedChange(false)
        }
    }

    // When the field leaves composition the malformed flag is cleared.
    DisposableEffect(Unit) {
        // This keeps the parent from holding a stale malformed flag once the field leaves
        // composition.
        onDispose { onMalformedChange(false) }
    }

    // Seconds ≥60 are a malformed MM:SS; worked out once for both fields.
    val secsMalformed = isMalformed(secondsValue.text)
    // The test tag base: [testTagPrefix] when given, otherwise the label itself.
    val tag = testTagPrefix ?: label
    // Focus moves on from minutes to seconds once minutes are full (2 digits).
    val secondsFocus = remember { FocusRequester() }
    // The "move focus to seconds" flag: set in the minutes onValueChange on a full entry, consumed by
    // the LaunchedEffect below.
    var advanceToSeconds by remember { mutableStateOf(false) }
    LaunchedEffect(advanceToSeconds) {
        if (advanceToSeconds) {
            // Clear the flag before requesting focus. This effect is keyed on the flag, so it
            // reruns only when the flag changes, and the next full entry must be able to set it to
            // true again.
            advanceToSeconds = false
            secondsFocus.requestFocus()
        }
    }

    // A column: the label at full width, below it a Row with two OutlinedTextFields of weight(1f).
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is a separate Text above the fields.
        Text(text = label, style = MaterialTheme.typography.labelLarge)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            // The fields are aligned at the top.
            verticalAlignment = Alignment.Top,
        ) {
            // Next on minutes moves on to seconds, and Done on seconds ends input.
            val minutesKeyboard = DurationKeyboardOptions.copy(imeAction = ImeAction.Next)
            OutlinedTextField(
                value = minutesValue,
                onValueChange = { raw ->
                    val newMinutes = digitsOnly(raw)
                    val movedOn = newMinutes.text.length == MAX_BOX_DIGITS &&
                        newMinutes.text.length > minutesText.length
                    report(newMinutes, secondsValue)
                    if (movedOn) advanceToSeconds = true
                },
                modifier = Modifier
                    // weight(1f) splits the width evenly between minutes and seconds;
                    // heightIn(min=56) is the field's minimum height.
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .onFocusChanged { if (it.isFocused) minutesValue = selectAll(minutesValue) }
                    // Stable test tags: "-min" / "-sec" are the sub-fields of one value.
                    .testTag(tag + "-min"),
                label = {},
                isError = isError || secsMalformed,
                keyboardOptions = minutesKeyboard,
                singleLine = true,
            )
            val secondsKeyboard = DurationKeyboardOptions.copy(imeAction = ImeAction.Done)
            OutlinedTextField(
                value = secondsValue,
                onValueChange = { raw ->
                    report(minutesValue, digitsOnly(raw))
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .focusRequester(secondsFocus)
                    .onFocusChanged { if (it.isFocused) secondsValue = selectAll(secondsValue) }
                    .testTag(tag + "-sec"),
                label = {},
                isError = isError || secsMalformed,
                keyboardOptions = secondsKeyboard,
                singleLine = true,
            )
        }

        // The error text below the fields.
        if ((isError || secsMalformed) && errorText != null) {
            Text(
                text = errorText,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Pasted or typed text keeps only its digits and at most two of them, e.g. "5a7" becomes "57" and
 * "123" becomes "12".
 */
private fun digitsOnly(raw: TextFieldValue): TextFieldValue =
    raw.copy(text = raw.text.filter { it.isDigit() }.take(MAX_BOX_DIGITS))

/**
 * Selecting everything on focus means the next digit replaces the text. Otherwise the two-digit
 * cap in digitsOnly would drop digits typed into a full field.
 */
private fun selectAll(value: TextFieldValue): TextFieldValue =
    value.copy(selection = TextRange(0, value.text.length))

/** The seconds part of MM:SS: `seconds % 60`, zero-padded to two digits. */
private fun secondsText(seconds: Int): String =
    (seconds % SECONDS_PER_MINUTE).toString().padStart(SECONDS_DIGITS, '0')

/** Seconds ≥60 are a malformed MM:SS. */
private fun isMalformed(secondsText: String): Boolean =
    (secondsText.toIntOrNull() ?: 0) >= SECONDS_PER_MINUTE

/** Total seconds from the minutes/seconds texts; null when both fields are empty or the seconds are ≥60. */
private fun totalOf(min: String, secondsText: String): Int? =
    when {
        // If only one field is empty, it counts as 0, e.g. "" and "30" give 30, and "2" and ""
        // give 120.
        min.isEmpty() && secondsText.isEmpty() -> null // <- both empty → null
        // With seconds "75" the result is null even when minutes are filled in, so the parent sees
        // no value while the fields show an error.
        isMalformed(secondsText) -> null               // <- malformed → null
        else -> (min.toIntOrNull() ?: 0) * SECONDS_PER_MINUTE + (secondsText.toIntOrNull() ?: 0)
    }
