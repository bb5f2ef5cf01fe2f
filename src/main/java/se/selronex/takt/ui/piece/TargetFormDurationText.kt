package se.selronex.takt.ui.piece

import androidx.compose.runtime.Composable
import se.selronex.takt.core.piece.DurationText

/** Caption for the target form's duration value, formatted by DurationText. */
object TargetFormDurationText {
  /**
   * Operator invoke allows TargetFormDurationText(value) calls, but only from composable code.
   */
  @Composable
  operator fun invoke(value: Int): String = DurationText.format(value)
}
