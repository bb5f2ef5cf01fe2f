/*
 * Immutable recorder settings; defaults: no auto-pause, rate window 1, programErg on.
 */
package se.selronex.takt.record

data class RecorderOptions(
    val autoPause: Boolean = false,
    val rateWindow: Int = 1,
    val programErg: Boolean = true,
)
