package se.selronex.takt.core.audio

import se.selronex.takt.core.audio.AnnouncementPolicy
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit

/**
 * Stores the speed unit and start-sound flag on the service and builds the announcement
 * policy, or null when the first setting is off.
 */
internal fun RecordingService.announcementPolicy(
    settings: Triple<Boolean, Int, Set<Field>>,
    speed: Triple<SpeedUnit, Boolean, Boolean>,
): AnnouncementPolicy? {
    val (autoAccounting, announcementLevel, announcedFields) = settings
    val (speedUnit, startSounds, alarms) = speed
    // Stored before the check, so the speed unit and start sounds update even when the policy is
    // null.
    this.speedUnit = speedUnit
    this.startSounds = startSounds
    return if (autoAccounting) AnnouncementPolicy(announcementLevel, announcedFields, startSounds, alarms) else null
}
