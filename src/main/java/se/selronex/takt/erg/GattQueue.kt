package se.selronex.takt.erg

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Runs GATT operations one at a time, as the Bluetooth stack takes only one outstanding
 * operation. An operation that takes longer than [timeoutMillis] is cancelled and throws
 * [GattTimeoutException], so the next one is not held up by it.
 */
class GattQueue(private val timeoutMillis: Long = TIMEOUT_MILLIS) {
    private val lock = Mutex()

    suspend fun <T> run(operation: suspend () -> T): T = lock.withLock {
        try {
            withTimeout(timeoutMillis) { operation() }
        } catch (e: TimeoutCancellationException) {
            throw GattTimeoutException()
        }
    }

    companion object {
        const val TIMEOUT_MILLIS = 5_000L
    }
}
