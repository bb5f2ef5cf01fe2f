package se.selronex.takt.core.audio

import se.selronex.takt.core.metrics.SpeedUnit

/**
 * Argument order must match the destructuring in announcementPolicy: unit, start sounds, alarms.
 */
internal fun speedTriple(
    speedUnit: SpeedUnit,
    startSounds: Boolean,
    alarms: Boolean,
): Triple<SpeedUnit, Boolean, Boolean> = Triple(speedUnit, startSounds, alarms)
