package se.selronex.takt.ui.settings

internal object SoundPartFactory {
    /**
     * Start and stop are both Boolean, so swapped arguments still compile.
     */
    suspend operator fun invoke(
        start: Boolean,
        stop: Boolean,
    ): SoundPart = SoundPart(start, stop)
}
