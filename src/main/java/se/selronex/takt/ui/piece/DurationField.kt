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

// Максимум 2 цифры в каждом поле; секунды дополняются нулём до 2 цифр.
private const val MAX_BOX_DIGITS = 2
private const val SECONDS_DIGITS = 2

private const val SECONDS_PER_MINUTE = 60

val DurationKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)

/**
 * Поле длительности MM:SS. Внутреннее состояние — два поля (минуты / секунды);
 * [onChange] получает общее число секунд, или null, если оба поля пусты или секунды ≥60.
 */
@Composable
fun DurationField(
    seconds: Int?,
    label: String,
    onChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    errorText: String? = null,
    // Сообщает, невалидны ли введённые секунды (≥60).
    onMalformedChange: (Boolean) -> Unit = {},
    // Префикс для testTag'ов минут/секунд; null → используется label.
    testTagPrefix: String? = null,
) {
    // Раздельное состояние минут и секунд, инициализируется из seconds.
    var minutesValue by remember { mutableStateOf(TextFieldValue(seconds?.let { (it / 60).toString() } ?: "")) }
    var secondsValue by remember { mutableStateOf(TextFieldValue(seconds?.let { secondsText(it) } ?: "")) }
    // This is the minutes text from the last composition. onValueChange compares against it so
    // that focus moves on only when the field grows to two digits, not when a full field is
    // edited.
    val minutesText = minutesValue.text

    // Обновляет оба поля и сообщает в оба коллбака.
    fun report(nv: TextFieldValue, nvSec: TextFieldValue) {
        minutesValue = nv
        secondsValue = nvSec
        // Both fields are set before the callbacks run, and the malformed flag is reported before
        // the total.
        onMalformedChange(isMalformed(nvSec.text))
        onChange(totalOf(nv.text, nvSec.text))
    }

    // Подхватываем внешнее значение, только если оно отличается от введённого, а не эхо
    // собственного ввода.
    LaunchedEffect(seconds) {
        // Only an external value that differs from the current fields overwrites them. When the
        // parent echoes back the total it just got, the typed text and cursor stay as they are. A
        // null from outside never clears the fields.
        if (seconds != null && seconds != totalOf(minutesValue.text, secondsValue.text)) {
            // An outside value of 125 fills the fields with "2" and "05".
            minutesValue = TextFieldValue((seconds / 60).toString())
            secondsValue = TextFieldValue(secondsText(seconds))
            // Внешнее значение валидно — сбрасываем флаг.
            onMalformedChange(false)
        }
    }

    // При уходе поля из композиции флаг невалидности сбрасывается.
    DisposableEffect(Unit) {
        // This keeps the parent from holding a stale malformed flag once the field leaves
        // composition.
        onDispose { onMalformedChange(false) }
    }

    // Секунды ≥60 — невалидное MM:SS; вычисляется один раз для обоих полей.
    val secsMalformed = isMalformed(secondsValue.text)
    // Label для testTag'ов — опциональный override через [testTagPrefix]; по умолчанию — сам label.
    val tag = testTagPrefix ?: label
    // Авто-переход minutes→seconds при полном (2 цифры) вводе minutes.
    val secondsFocus = remember { FocusRequester() }
    // Флаг «переведи фокус в seconds»: ставится в minutes.onValueChange при полном вводе, потребляется
    // LaunchedEffect ниже.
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

    // Колонка: label на полной ширине, под ним Row с двумя OutlinedTextField weight(1f).
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Label — отдельным Text над полями.
        Text(text = label, style = MaterialTheme.typography.labelLarge)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            // Поля выравниваются по верху.
            verticalAlignment = Alignment.Top,
        ) {
            // Next on minutes moves on to seconds, and Done on seconds ends input.
            val label_min = DurationKeyboardOptions.copy(imeAction = ImeAction.Next)
            OutlinedTextField(
                value = minutesValue,
                onValueChange = { raw ->
                    val nv = digitsOnly(raw)
                    val movedOn = nv.text.length == MAX_BOX_DIGITS &&
                        nv.text.length > minutesText.length
                    report(nv, secondsValue)
                    if (movedOn) advanceToSeconds = true
                },
                modifier = Modifier
                    // weight(1f) делит ширину поровну между минутами и секундами;
                    // heightIn(min=56) — минимальная высота поля.
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .onFocusChanged { if (it.isFocused) minutesValue = selectAll(minutesValue) }
                    // Стабильный testTag: «-min» / «-sec» — подполя одного значения.
                    .testTag(tag + "-min"),
                label = {},
                isError = isError || secsMalformed,
                keyboardOptions = label_min,
                singleLine = true,
            )
            val label_sec = DurationKeyboardOptions.copy(imeAction = ImeAction.Done)
            OutlinedTextField(
                value = secondsValue,
                onValueChange = { raw ->
                    val nv = minutesValue
                    report(nv, digitsOnly(raw))
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .focusRequester(secondsFocus)
                    .onFocusChanged { if (it.isFocused) secondsValue = selectAll(secondsValue) }
                    .testTag(tag + "-sec"),
                label = {},
                isError = isError || secsMalformed,
                keyboardOptions = label_sec,
                singleLine = true,
            )
        }

        // Текст ошибки под полями.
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

/** Секунды в MM:SS — `seconds % 60`, дополненные нулём до двух цифр. */
private fun secondsText(seconds: Int): String =
    (seconds % 60).toString().padStart(SECONDS_DIGITS, '0')

/** Секунды ≥60 — невалидное MM:SS. */
private fun isMalformed(secondsText: String): Boolean =
    (secondsText.toIntOrNull() ?: 0) >= SECONDS_PER_MINUTE

/** Общие секунды из строк минут/секунд; null, если оба поля пусты или секунды ≥60. */
private fun totalOf(min: String, secondsText: String): Int? =
    when {
        // If only one field is empty, it counts as 0, e.g. "" and "30" give 30, and "2" and ""
        // give 120.
        min.isEmpty() && secondsText.isEmpty() -> null // <- оба пустые → null
        // With seconds "75" the result is null even when minutes are filled in, so the parent sees
        // no value while the fields show an error.
        isMalformed(secondsText) -> null               // <- malformed → null
        else -> (min.toIntOrNull() ?: 0) * SECONDS_PER_MINUTE + (secondsText.toIntOrNull() ?: 0)
    }
