package se.selronex.takt.core.piece

/**
 * Metronome settings for one timer run.
 * [spm] is the target rate in strokes per minute; [mode] is how the metronome ticks.
 */
data class Metronome(val spm: Int, val mode: MetronomeMode) {
    companion object {
        /**
         * Builds the metronome for a step from its [Target]'s rate. Returns null when [mode] is
         * [MetronomeMode.OFF], or when there is no target or the target has no rate.
         */
        fun of(
            target: Target?,
            mode: MetronomeMode,
        ): Metronome? {
            // Checked before the target, so OFF yields null even when a rate is set.
            if (mode == MetronomeMode.OFF) return null
            // A null target and a null rate both return null here.
            val spm = target?.rateSpm ?: return null
            return Metronome(spm = spm, mode = mode)
        }
    }
}
