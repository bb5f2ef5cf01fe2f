package se.selronex.takt.ui.settings

import se.selronex.takt.core.metrics.Field

internal object AudioPartFactory {
    /**
     * Arguments keep parameter order; enabled and fields are not checked here.
     */
    suspend operator fun invoke(
        enabled: Boolean,
        level: Int,
        fields: Set<Field>,
    ): AudioPart = AudioPart(enabled, level, fields)
}
