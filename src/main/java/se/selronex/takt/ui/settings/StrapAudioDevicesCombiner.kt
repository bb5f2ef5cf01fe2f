package se.selronex.takt.ui.settings

import se.selronex.takt.settings.SavedDevice

internal object StrapAudioDevicesCombiner {
    /**
     * Bundles three values in a Triple, keeping strap, audio, devices order.
     */
    suspend operator fun invoke(
        strap: StrapPart,
        audio: AudioPart,
        devices: List<SavedDevice>,
    ): Triple<StrapPart, AudioPart, List<SavedDevice>> = Triple(strap, audio, devices)
}
