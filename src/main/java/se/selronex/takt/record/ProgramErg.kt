package se.selronex.takt.record

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

import se.selronex.takt.diag.Diag

/**
 * Runs one erg programming attempt. The write happens outside the mutex. The result lands on the
 * ticket through a guarded re-take: applied only while the ticket is still installed, so a result
 * from a detached attempt can never overwrite a later one.
 */
internal suspend fun SessionRecorder.programErg(ergSource: ErgSource, ticket: SessionRecorder.ErgProgram) {
    val accepted =
        try {
            // Called without holding the mutex, so link and hint collectors can still publish
            // during a slow write.
            ergSource.program(ticket.frames)
        } catch (e: CancellationException) {
            // Rethrown so the generic handler below never records cancellation as a rejection.
            throw e
        } catch (e: Exception) {
            Diag.e("SessionRecorder", "Programming the PM failed", e)
            false
        }
    if (accepted) Diag.i("SessionRecorder", "Programmed the PM with ${ticket.frames.size} frames")
    else Diag.w("SessionRecorder", "The PM did not accept the programming")
    mutex.withLock {
        if (ergProgram === ticket) {
            // Both flags are set together, so they are always opposites after a result lands.
            ticket.accepted = accepted
            ticket.failed = !accepted
        }
    }
}
