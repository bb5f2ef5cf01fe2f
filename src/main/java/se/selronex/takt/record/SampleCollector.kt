package se.selronex.takt.record

import kotlinx.coroutines.flow.FlowCollector

import se.selronex.takt.core.erg.ErgSample

/**
 * Passes each sample of one lane to the recorder, in flow order.
 */
internal class SampleCollector(
    private val recorder: RaceRecorder,
    private val lane: RaceRecorder.Lane,
) : FlowCollector<ErgSample> {
    override suspend fun emit(value: ErgSample) {
        recorder.onSample(lane, value)
    }
}
