package se.selronex.takt.record

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import se.selronex.takt.core.demo.DemoRate
import se.selronex.takt.core.demo.DemoWaveform
import se.selronex.takt.core.stroke.AccelSample
import se.selronex.takt.core.stroke.StrokeVariation

/**
 * A [AccelSource] that synthesises samples rather than reading the sensor: an
 * [se.selronex.takt.core.demo.DemoWaveform] is driven by a [se.selronex.takt.core.demo.DemoRate]
 * built from [baseSpm], and is switched to its still state while [still] emits true.
 */
class DemoAccelSource(
    private val baseSpm: suspend () -> Int,
    private val still: Flow<Boolean>,
    private val clock: Clock = AndroidClock,
) : AccelSource {
    /**
     * Each collection reads baseSpm once and builds its own rate, jitter and waveform. Generation
     * runs on Dispatchers.Default.
     */
    override fun samples(): Flow<AccelSample> =
        channelFlow {
            val demoRate =
                DemoRate(
                    baseSpm = baseSpm(),
                )
            val runVariation =
                StrokeVariation(
                    periodJitter = PERIOD_JITTER,
                    amplitudeJitter = AMPLITUDE_JITTER,
                    seed = clock.nowNanos(),
                )
            val waveform = DemoWaveform(demoRate, variation = runVariation, nowNanos = clock::nowNanos)

            // Suspends until still emits, so the first sample already uses a real still state.
            val isStill = AtomicBoolean(still.first())
            // This collector is a child of the channelFlow, so it is cancelled when the flow ends.
            launch { still.collect { isStill.set(it) } }

            while (isActive) {
                waveform.still = isStill.get()
                // Wait until the sample's timestamp so samples are emitted in real time.
                val sample = waveform.next()
                // Integer division truncates, e.g. 2_500_000 ns ahead waits 2 ms. Samples already
                // due are sent without waiting.
                val delayMillis = (sample.timeNanos - clock.nowNanos()) / NANOS_PER_MILLI
                if (delayMillis > 0L) {
                    delay(delayMillis)
                }
                send(sample)
            }
        }.flowOn(Dispatchers.Default)

    private companion object {
        const val NANOS_PER_MILLI = 1_000_000L
        const val PERIOD_JITTER = 0.03
        const val AMPLITUDE_JITTER = 0.10
    }
}
