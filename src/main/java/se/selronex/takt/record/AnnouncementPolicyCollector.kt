package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector
import se.selronex.takt.core.audio.AnnouncementPolicy

/** Sets the active announcement policy on the recording service. */
internal class AnnouncementPolicyCollector(private val service: RecordingService) :
    FlowCollector<AnnouncementPolicy?> {
    override suspend fun emit(policy: AnnouncementPolicy?) {
        // A null policy is stored too, replacing any previous policy when audio is off.
        service.policy = policy
    }
}
