package se.selronex.takt.core.audio

import se.selronex.takt.core.metrics.Field

/**
 * Argument order must match the destructuring order in announcementPolicy.
 */
internal fun settingsTriple(
    autoAccounting: Boolean,
    announcementLevel: Int,
    announcedFields: Set<Field>,
): Triple<Boolean, Int, Set<Field>> = Triple(autoAccounting, announcementLevel, announcedFields)
