package se.selronex.takt.record

import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.StrokeRate
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.stroke.StartGate
import se.selronex.takt.core.stroke.StrokeEvent
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.StrokeEntity

class SessionRecorder(internal val dao: SessionDao, internal val clock: Clock) {

    internal var active: ActivePiece? = null
    private var autoPauseEnabled = false
    private var ergMode = false
    private var ergRate: Int? = null
    private var ergRateMillis = 0L
    private var lastSnapshot: LiveSnapshot? = null

    internal var liveMetrics = LiveMetrics()
    private val profiles = StrokeProfiles()
    private val startGate = StartGate()
    private var strokeRate = StrokeRate()
    private var autoPause = AutoPause()

    private var session: SessionEntity? = null

    internal suspend fun onStroke(stroke: StrokeEvent, erg: ErgStroke? = null): Long? {
        // Without a session, the stroke is dropped: nothing is stored or published, and null is
        // returned.
        val s = session ?: return null
        // On the erg, stroke timing feeds neither profiles nor the rate; the rate comes from the
        // erg instead.
        if (!ergMode) profiles.onStroke(stroke.timeNanos)
        val now = clock.nowMillis()
        // Auto-pause runs before the piece state is read, so a pause or resume caused by this
        // stroke already decides whether the stroke is linked to the piece.
        applyAutoPause(autoPause.onStroke(now, autoPauseEnabled, liveMetrics.outing), now)
        val started = active
        // The active piece, unless it is paused; strokes are only linked to a running piece.
        val running = if (started != null && started.machine.state !is PieceState.Paused) started else null
        // At the start of the first block, strokes are ignored until the start gate accepts their amplitude.
        val holdForReference = started != null && startsFirstBlock(started) && !startGate.accepts(stroke.amplitude)
        // The gate sees this stroke's amplitude only after it was judged, so a stroke is never
        // compared against itself.
        startGate.onStroke(stroke.amplitude)
        val events = if (!holdForReference) {
            // The machine gets the distance from before this stroke, because live metrics are only
            // updated further down.
            started?.machine?.onStroke(now, liveMetrics.cumulativeDistanceM, blockStartDistance()) ?: emptyList()
        } else emptyList()
        val fired = events.any { it is PieceEvent.Started }
        // A start is handled before the row is written; all other events wait until after the
        // insert.
        if (started != null && fired) handle(started, events, now)

        if (started != null) ensureDeadline()

        liveMetrics.onStroke(stroke, now)
        trackSplits(now)
        if (!ergMode) strokeRate.onStroke(stroke.timeNanos)

        val cumulative = liveMetrics.cumulativeDistanceM

        // Current segment, or the whole outing if no segment is running.
        val metricSource = liveMetrics.segment ?: liveMetrics.outing

        // On the erg, the last reported rate only counts while it is at most 5 s old.
        val strokeSpm: Int? = if (ergMode) ergRate?.takeIf { now - ergRateMillis <= 5_000L } else strokeRate.spm(stroke.timeNanos)
        val driveDistance = metricSource.distancePerStrokeM()
        val id = s.id
        val pieceId = running?.entity?.id
        val blockId = running?.block?.id

        val row = StrokeEntity(
            sessionId = id,
            timestamp = now,
            strokeSpm = strokeSpm,
            driveDistanceM = driveDistance,
            cumulativeDistanceM = cumulative,
            pieceId = pieceId,
            blockId = blockId,
            driveLengthM = erg?.driveLengthM?.toFloat(),
            driveDurationMs = erg?.driveMillis?.toInt(),
        )
        val strokeId = dao.insertStroke(row)

        // Piece events other than a start are handled after the stroke is stored.
        if (started != null && !fired) handle(started, events, now)

        // The snapshot is only updated once one exists; while it is null it stays null.
        lastSnapshot = lastSnapshot?.copy(
            strokeSpm = strokeSpm,
            distanceM = (liveMetrics.segment ?: liveMetrics.outing).distanceM,
            elapsedMs = (liveMetrics.segment ?: liveMetrics.outing).elapsedMillis(now),
            strokeCount = (liveMetrics.segment ?: liveMetrics.outing).strokes,
            distancePerStrokeM = (liveMetrics.segment ?: liveMetrics.outing).distancePerStrokeM(),
            avgSpm = (liveMetrics.segment ?: liveMetrics.outing).avgRateSpm(),
            avgSplitSec = (liveMetrics.segment ?: liveMetrics.outing).avgSplitSec(liveMetrics.paceDistanceM),
        )
        publish(now)
        return strokeId
    }

    /** True while the first block is armed and no countdown is running. */
    private fun startsFirstBlock(piece: ActivePiece): Boolean {
        val state = piece.machine.state
        return piece.blockIndex == 0 && state is se.selronex.takt.core.piece.PieceState.Armed &&
            state.countdownEndsAt == null
    }
}
