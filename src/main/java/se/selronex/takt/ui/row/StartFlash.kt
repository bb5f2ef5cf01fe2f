/*
 * Overlays a full-screen coloured box with a large label: either a timed word flash for start,
 * finish and rest events, or a countdown number. Filtered piece events are collected with
 * collectLatest, so a newer event cancels a running flash's delay, and show's finally block then
 * clears that flash. Countdown numbers come from tick events, or from the Armed state's deadline
 * until the first tick arrives. Nothing is drawn while the label is null.
 */
package se.selronex.takt.ui.row

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.secondsLeft
import se.selronex.takt.ui.theme.RowPalette

/** A full-screen flash with a big label for piece events and the start countdown. */
@Composable
fun StartFlash(
    events: Flow<PieceEvent>,
    piece: PieceState,
    palette: RowPalette,
) {
    // Latest seconds value from a tick event, or null when no countdown tick applies.
    var tick by remember { mutableStateOf<Int?>(null) }
    // Once true, the deadline-derived count is ignored until Started or Abandoned resets it.
    var tickReceived by remember { mutableStateOf(false) }
    var flash by remember { mutableStateOf<Flash?>(null) }

    // Keyed on events, so passing a different flow cancels this collection and starts a new one.
    LaunchedEffect(events) {
        try {
            events
                .filter {
                    it is PieceEvent.Started ||
                        it is PieceEvent.CountdownTick ||
                        it is PieceEvent.Abandoned ||
                        it is PieceEvent.Finished ||
                        it is PieceEvent.RestStarted ||
                        it is PieceEvent.WorkoutRestStarted
                }
                .collectLatest { event ->
                    when (event) {
                        is PieceEvent.Started -> {
                            tick = null
                            tickReceived = false
                            // Suspends for the flash duration; if another event arrives first,
                            // collectLatest cancels it and the flash is cleared.
                            show(Flash.GO) { flash = it }
                        }
                        is PieceEvent.Finished -> show(Flash.DONE) { flash = it }
                        is PieceEvent.RestStarted, is PieceEvent.WorkoutRestStarted -> show(Flash.REST) { flash = it }
                        is PieceEvent.CountdownTick -> {
                            tickReceived = true
                            tick = event.secondsLeft
                        }
                        is PieceEvent.Abandoned -> {
                            tick = null
                            tickReceived = false
                        }
                        // Filtered out above.
                        else -> Unit
                    }
                }
        } finally {
            // Runs when the effect is cancelled by leaving composition or by a new flow, so a
            // stale count is not kept.
            tick = null
        }
    }

    // While Armed with a deadline and no tick received yet, derive the countdown from the deadline.
    // Once a tick arrives, the ticks drive the display.
    val armed = piece as? PieceState.Armed
    val derived =
        if (armed?.countdownEndsAt != null && !tickReceived) {
            // The value is clamped so that once the deadline has passed, a result of 0 or less
            // still shows 1.
            secondsLeft(armed.countdownEndsAt, System.currentTimeMillis()).coerceAtLeast(1)
        } else {
            null
        }
    val displayTick = tick ?: derived
    // While a countdown is shown, only the Go flash may cover it.
    val activeFlash = flash?.takeIf { displayTick == null || it == Flash.GO }
    // Flash text takes precedence over the countdown number.
    val label = activeFlash?.let { stringResource(it.textRes) } ?: displayTick?.toString()

    if (label != null) {
        // Only the REST flash uses the rest colour; countdown numbers and the other flashes use
        // the go colour.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(if (activeFlash == Flash.REST) palette.rest else palette.go),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = palette.goText,
                style =
                    MaterialTheme.typography.displayLarge.copy(
                        fontSize = 140.sp,
                    ),
            )
        }
    }
}

/** Shows [kind]'s flash, then clears it via [set] once its duration elapses. */
private suspend fun show(
    kind: Flash,
    set: (Flash?) -> Unit,
) {
    // The flash is set before waiting and cleared in finally, whether the delay completes or is
    // cancelled.
    try {
        set(kind)
        delay(kind.millis)
    } finally {
        // Also runs on cancellation: a newer event collectLatest-cancelled this delay.
        set(null)
    }
}
