package se.selronex.takt.ui.settings

internal object RecordingDisplaySoundCombiner {
    /**
     * Bundles three values in a Triple, keeping recording, display, sound order.
     */
    suspend operator fun invoke(
        rec: RecordingPart,
        dp: DisplayPart,
        snd: SoundPart,
    ): Triple<RecordingPart, DisplayPart, SoundPart> = Triple(rec, dp, snd)
}
