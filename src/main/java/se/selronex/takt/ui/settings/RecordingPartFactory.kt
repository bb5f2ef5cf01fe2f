package se.selronex.takt.ui.settings

internal object RecordingPartFactory {
    /**
     * Enabled and active are both Boolean, so swapped arguments still compile.
     */
    suspend operator fun invoke(
        enabled: Boolean,
        mode: Int,
        active: Boolean,
    ): RecordingPart = RecordingPart(enabled, mode, active)
}
