package se.selronex.takt.ui.settings

/** Sound playback settings, folded into the UI state next to the recording toggles. */
internal data class SoundPart(
    val startSounds: Boolean,
    val announceSplits: Boolean,
)
