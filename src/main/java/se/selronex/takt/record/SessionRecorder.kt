package se.selronex.takt.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.diag.Diag

/** Calls [SessionRecorder.tick] once a second while the launched coroutine is active. */
internal fun SessionRecorder.tickLoop(scope: CoroutineScope) = scope.launch {
    while (isActive) {
        // Delay comes first, so the first tick lands a second after launch, and cancellation ends
        // the loop there.
        delay(1000L)
        tick()
    }
}

internal suspend fun SessionRecorder.collectFixes(): Unit = location.fixes()
    .catch(::fixesFailureHandler)
    .collect(::fixesCollector)

/**
 * catch only handles failures from the source; an exception thrown inside onSample still ends
 * collection.
 */
internal suspend fun SessionRecorder.collectAccel(): Unit = accel.samples()
    .catch { Diag.e("SessionRecorder", "Accelerometer source failed", it) }
    .collect(::onSample)

internal suspend fun SessionRecorder.collectHeartRate(): Unit = heartRate.bpm()
    .catch { Diag.e("SessionRecorder", "Heart rate source failed", it) }
    .collect(::onHeartRate)

/** Republishes the current point whenever the heart-rate connection state changes while recording. */
internal suspend fun SessionRecorder.watchConnection(): Nothing = heartRate.connected.collect {
    // The recording check and publish share one lock.
    mutex.withLock { if (recording) publish(clock.nowMillis()) }
}
