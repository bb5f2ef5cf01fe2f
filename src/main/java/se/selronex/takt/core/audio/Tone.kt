package se.selronex.takt.core.audio

/**
 * A single short tone: a pure sine at [frequencyHz] held for [durationMillis].
 */
data class Tone(val frequencyHz: Double, val durationMillis: Int)
