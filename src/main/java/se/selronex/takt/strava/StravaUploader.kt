package se.selronex.takt.strava

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.export.ExportSession
import se.selronex.takt.core.export.TcxWriter
import se.selronex.takt.core.strava.StravaAuth
import se.selronex.takt.core.strava.StravaClient
import se.selronex.takt.core.strava.StravaException
import se.selronex.takt.core.strava.StravaFailure
import se.selronex.takt.core.strava.StravaReauthRequired
import se.selronex.takt.core.strava.StravaTokens
import se.selronex.takt.core.strava.UploadInProgress
import se.selronex.takt.core.strava.UploadResult
import se.selronex.takt.data.ExportMapper
import se.selronex.takt.data.SessionDao

/**
 * Upload a completed session to Strava.
 *
 * Orchestrates [StravaClient] with token lifecycle: refresh early against
 * the expiry claim, mutex the exchange so only one refresh runs at a time,
 * and always persist a rotation (`set`) before returning the new tokens.
 *
 * On an unauthorized response: one forced refresh, one retry, then
 * [StravaReauthRequired] + clear.
 *
 * A duplicate is success: the session is already on Strava. Sessions whose
 * DB `stravaUploaded` flag is already set are reported as already on Strava
 * without uploading again.
 *
 * [uploading] is a single StateFlow<Set<Long>> that the listing screen reads
 * to disable each row's button while its upload is running. [UploadInProgress]
 * below is the component's own guard against a caller that doesn't check
 * this first.
 */
class StravaUploader(
    private val dao: SessionDao,
    private val tokenStore: StravaTokenStore,
    internal val auth: StravaAuth,
    private val clientFor: (() -> StravaTokens) -> StravaClient,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Injectable; by default polls every 2s for up to 60s. */
    internal val pollIntervalMs: Long = POLL_INTERVAL_MS,
    internal val pollTimeoutMs: Long = POLL_TIMEOUT_MS,
) {
    private val refreshLock = Mutex()

    private val _uploading = MutableStateFlow<Set<Long>>(emptySet())

    /** Session ids with an upload in flight: disable the button while present. */
    val uploading: StateFlow<Set<Long>> = _uploading

    suspend fun upload(sessionId: Long): Result<UploadOutcome> {
        // Re-entrancy guard: the listing screen disables its row's button via
        // [uploading], but this is the component's own belt-and-suspenders for
        // any caller that doesn't.
        var claimed = false
        // The update lambda can run more than once under contention, so claimed reflects the
        // attempt that was actually applied. When the id is already present, the set stays
        // unchanged and the call fails with UploadInProgress.
        _uploading.update { ids -> claimed = sessionId !in ids; ids + sessionId }
        if (!claimed) return Result.failure(UploadInProgress())
        try {
            return Result.success(run(sessionId))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of turning into a failure
            // result.
            throw e
        } catch (e: StravaReauthRequired) {
            // Clearing the tokens leaves the store disconnected, so the next upload fails with
            // NotConnected until the user authorizes again.
            tokenStore.clear()
            return Result.failure(e)
        } catch (e: StravaException) {
            return Result.failure(e)
        } catch (e: IOException) {
            return Result.failure(StravaException(StravaFailure.Network))
        } finally {
            // Runs on every exit, including cancellation, and is reached only after this call
            // claimed the id.
            _uploading.update { it - sessionId }
        }
    }

    private suspend fun run(sessionId: Long): UploadOutcome {
        val entity = dao.session(sessionId) ?: throw StravaException(StravaFailure.SessionNotFound)
        if (entity.source == SessionSource.DEMO) throw StravaException(StravaFailure.DemoSession)
        // No activity id is known when only the local flag says the session is uploaded.
        if (entity.stravaUploaded) return UploadOutcome.AlreadyOnStrava(null)

        val es = ExportMapper.load(dao, sessionId) ?: throw StravaException(StravaFailure.SessionNotFound)
        val bytes = TcxWriter.write(es).toByteArray()
        // Derived from the start time, so every attempt for a session sends the same id. For
        // example, startMillis 1000 gives "takt-1000".
        val externalId = "takt-${entity.startMillis}"
        val virtual = entity.source == SessionSource.ERG

        // Track the live result through the retry: on a rejected retry the
        // failure surfaced to the UI is the retry's own, not the original
        // unauthorized one.
        var current = freshTokens()
        var result = upload(bytes, es, externalId, virtual, current)
        if (result is UploadResult.Unauthorized) {
            current = forceRefresh()
            result = upload(bytes, es, externalId, virtual, current)
        }
        return when (result) {
            is UploadResult.Ready -> {
                dao.markStravaUploaded(sessionId)
                UploadOutcome.Uploaded(result.activityId)
            }
            // A duplicate still means the activity is there — mark rather than
            // let the flag drift out of sync with reality.
            is UploadResult.Duplicate -> {
                dao.markStravaUploaded(sessionId)
                UploadOutcome.AlreadyOnStrava(result.activityId)
            }
            // The poll timeout ran out before Strava finished processing;
            // the session is not marked as uploaded.
            is UploadResult.Pending -> throw StravaException(StravaFailure.StillProcessing)
            // A second Unauthorized, after the forced refresh, ends here, and upload() then clears
            // the tokens.
            UploadResult.Unauthorized -> throw StravaReauthRequired()
            is UploadResult.Failed -> throw StravaException(result.failure)
        }
    }

    private suspend fun upload(
        bytes: ByteArray,
        es: ExportSession,
        externalId: String,
        virtual: Boolean,
        tokens: StravaTokens,
    ): UploadResult {
        val client = clientFor { tokens }
        return withContext(Dispatchers.IO) {
            var elapsed = 0L
            var result = client.upload(bytes, es.name, externalId, virtual, es.description)
            while (result is UploadResult.Pending && elapsed < pollTimeoutMs) {
                delay(pollIntervalMs)
                // The loop counts only the delays, not request time, so real elapsed time exceeds
                // pollTimeoutMs. The defaults give up to 30 polls. The 1ms floor keeps the loop
                // finite when pollIntervalMs is 0.
                elapsed += pollIntervalMs.coerceAtLeast(1)
                result = client.pollUpload(result.uploadId)
            }
            result
        }
    }

    /** Unconditional refresh: the token just got a real 401. */
    private suspend fun forceRefresh(): StravaTokens =
        refreshLock.withLock {
            val latest = tokenStore.tokens.first() ?: throw StravaException(StravaFailure.NotConnected)
            val refreshed = withContext(Dispatchers.IO) { auth.refresh(latest) }
            // Persisted before returning so the rotated refresh token is never held only in
            // memory.
            tokenStore.set(refreshed)
            refreshed
        }

    /** Expiry-driven refresh, checking the expiry under the lock. */
    private suspend fun freshTokens(): StravaTokens =
        refreshLock.withLock {
            // Read under the lock so a caller that waited sees tokens another caller just stored
            // and skips a second refresh.
            val latest = tokenStore.tokens.first() ?: throw StravaException(StravaFailure.NotConnected)
            // For example, with 90s left the stored tokens are kept. With 30s left, or an
            // expiresAt already in the past, they are refreshed.
            if (latest.expiresAt - now() >= REFRESH_MARGIN_MS) return@withLock latest
            val refreshed = withContext(Dispatchers.IO) { auth.refresh(latest) }
            tokenStore.set(refreshed)
            refreshed
        }

    private companion object {
        /** Upload status polling cadence and the time after which polling gives up. */
        const val POLL_INTERVAL_MS = 2_000L
        const val POLL_TIMEOUT_MS = 60_000L

        /** Refreshed-if-closer-than-this to the expiry claim. */
        const val REFRESH_MARGIN_MS = 60_000L
    }
}
