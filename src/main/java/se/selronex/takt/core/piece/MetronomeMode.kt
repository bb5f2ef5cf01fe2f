package se.selronex.takt.core.piece

/**
 * How the metronome ticks.
 *
 * - [OFF]: metronome doesn't run.
 * - [BEEP]: a short tick at the target rate.
 */
enum class MetronomeMode {
    /**
     * Metronome.of returns null for OFF and never builds a Metronome with it.
     */
    OFF,
    BEEP,
}
