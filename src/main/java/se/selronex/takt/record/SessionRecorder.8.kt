package se.selronex.takt.record

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.selronex.takt.core.geo.Fix
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.MotionTransition
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.TrackPointEntity

class SessionRecorder(
    private val dao: SessionDao,
    private val heartRate: HeartRateSource,
    private val clock: Clock,
    private val options: () -> RecorderOptions = { RecorderOptions() },
) {
    private var liveMetrics = LiveMetrics(Filters(clock = { clock.nowMillis() }))

    private var autoPause = AutoPause(idleMillis = 15_000)

    /** In erg mode every tick also writes a track point built from the live metrics. */
    private var ergMode = false

    private var splits = SplitRecorder()

    /** Guards the recorder state. */
    private val mutex = Mutex()

    private var session: SessionEntity? = null
    private var active: ActivePiece? = null
    private var lastFix: Fix? = null
    private var lastSnapshot: LiveSnapshot? = null
    private var lastFixMillis: Long? = null
    private var autoPauseEnabled = false
    private var recording = false
    private var tickCount = 0

    val state: StateFlow<RecorderState> = MutableStateFlow(RecorderState())

    private suspend fun updateAutoPause(now: Long) {
        // Options are read on every tick, so toggling auto-pause takes effect on the next tick
        // without restarting the recorder.
        autoPauseEnabled = options().autoPause
        applyAutoPause(autoPause.onTick(now, liveMetrics.speedMps(now), autoPauseEnabled, liveMetrics.outing), now)
    }

    /** Applies an auto-pause transition to the active piece, only when it is an open piece. */
    private suspend fun applyAutoPause(transition: MotionTransition?, now: Long) {
        val piece = active ?: return
        // Auto-pause only applies to open pieces. Other piece kinds ignore motion transitions.
        if (piece.spec !is PieceSpec.Open) return
        when (transition) {
            MotionTransition.PAUSE ->
                if (piece.machine.state is PieceState.Running) handle(piece, piece.machine.pause(now, auto = true), now)
            MotionTransition.RESUME ->
                if ((piece.machine.state as? PieceState.Paused)?.auto == true) {
                    handle(piece, piece.machine.resume(now, liveMetrics.cumulativeDistanceM), now)
                }
            null -> Unit
        }
    }

    private fun refreshSegments(now: Long) {
        lastSnapshot = liveMetrics.tick(now, clock.nowNanos())
    }

    /** Passes the current outing to the split recorder, optionally announcing new splits. */
    private suspend fun trackSplits(now: Long, announce: Boolean = true) {
        val session = session ?: return
        splits.track(session.id, liveMetrics.outing, now, announce)
    }


    /**
     * One tick: update auto-pause, live metrics and splits, drive the piece machine,
     * write track points, persist the totals every tenth tick and publish state.
     */
    private suspend fun tick() = mutex.withLock {
        // With no session or while not recording, the tick does nothing and tickCount does not
        // advance.
        val current = session ?: return@withLock
        if (!recording) return@withLock
        val now = clock.nowMillis()
        // Distance is read before the metrics tick. The piece machine and both track points use
        // the distance as of the previous tick.
        val liveDistance = liveMetrics.cumulativeDistanceM
        updateAutoPause(now)
        val snapshot = liveMetrics.tick(now, clock.nowNanos())
        lastSnapshot = snapshot
        trackSplits(now)

        val piece = active
        if (piece != null) {
            val events = piece.machine.tick(now, liveDistance, blockStartDistance())
            handle(piece, events, now)
        }
        stepWorkoutRest(now)

        // A paused piece is not tagged on track points, so their piece and block ids stay null
        // until it resumes.
        val currentRunning = piece?.takeIf { it.machine.state !is PieceState.Paused }

        // In erg mode, both this point and a fix point can be written in the same tick.
        if (ergMode) {
            dao.insertTrackPoint(
                TrackPointEntity(
                    sessionId = current.id,
                    tMillis = now,
                    lat = null,
                    lon = null,
                    altM = null,
                    speedMps = snapshot.speedMps,
                    accuracyM = 0f,
                    distanceM = liveDistance,
                    hr = snapshot.heartRate,
                    strokeRateSpm = snapshot.rateSpm,
                    pieceId = currentRunning?.entity?.id,
                    blockId = currentRunning?.block?.id,
                ),
            )
        }
        // A fix counts only if it is at most 5000 ms old, with exactly 5000 included. With no fix
        // yet, no position point is written.
        val fixWithin5s = lastFixMillis?.let { now - it <= 5_000 } ?: false
        val fix = if (fixWithin5s) lastFix else null
        if (fix != null) {
            dao.insertTrackPoint(
                TrackPointEntity(
                    sessionId = current.id,
                    tMillis = now,
                    lat = fix.lat,
                    lon = fix.lon,
                    altM = fix.altitudeM,
                    speedMps = fix.speedMps,
                    accuracyM = fix.accuracyM,
                    distanceM = liveDistance,
                    hr = snapshot.heartRate,
                    strokeRateSpm = snapshot.rateSpm,
                    pieceId = currentRunning?.entity?.id,
                    blockId = currentRunning?.block?.id,
                ),
            )
        }

        // Totals are written on the 10th, 20th and later ticks. With no active piece, only the
        // session row is updated.
        tickCount++
        if (tickCount % 10 == 0) persistTotals(current, piece, now)
        publish(now)
    }

    private suspend fun persistTotals(
        current: SessionEntity,
        piece: ActivePiece?,
        now: Long,
    ) {
        val updatedSession = totals(current, now)
        dao.updateSession(updatedSession)
        // The cached session is replaced so later totals build on the row just written.
        session = updatedSession
        val entity = piece?.entity
        // A piece with no entity skips its update, but its block may still be updated.
        if (piece != null && entity != null) {
            val updated = entity.withTotals(pieceTotals(piece, now))
            dao.updatePiece(updated)
            piece.entity = updated
        }
        val block = piece?.block
        val stats = piece?.blockStats
        if (piece != null && block != null && stats != null) {
            val updated = block.withStats(stats, now)
            dao.updateBlock(updated)
            piece.block = updated
        }
    }

}
