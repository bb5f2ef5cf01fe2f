package se.selronex.takt.record

import kotlinx.coroutines.flow.MutableStateFlow
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.geo.Split
import se.selronex.takt.core.metrics.LiveMetrics
import se.selronex.takt.core.metrics.LiveSnapshot
import se.selronex.takt.core.metrics.ProjectedFinish
import se.selronex.takt.core.metrics.SegmentStats
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.PieceMachine
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.Remaining
import se.selronex.takt.core.piece.SessionMachine
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.data.entities.PieceEntity
import se.selronex.takt.data.entities.SessionEntity

/**
 * Captures one rowing session: owns the DB writes and projects live numbers.
 *
 *  - [PieceMachine] tells you *where* you are in a piece;
 *  - [ActivePiece.blockStats] accrues what you *did* within the block (distance, strokes, elapsed);
 *  - this class merges both into a single live snapshot, and writes a PieceEntity per piece plus
 *    one BlockEntity per block.
 *
 * Piece totals sum only the work blocks; rests are not counted.
 */
class SessionRecorder(
    private val dao: SessionDao,
    val heartRate: HeartRateSource,
    private val erg: ErgSource? = null,
) {

    /** Whether this outing has adopted the erg as its input. */
    private var ergMode: Boolean = false

    /** Stroke count last reported by the erg. */
    private var ergStrokeCount: Int? = null

    /** Live projection of distance, pace and the open segment. */
    lateinit var liveMetrics: LiveMetrics

    private val sessionMachine = SessionMachine()

    private var active: ActivePiece? = null
    private var session: SessionEntity? = null
    private var lastSnapshot: LiveSnapshot? = null
    private var runner: WorkoutRunner? = null

    /** Wall-clock when the current workout rest ends, or null. */
    private var workoutRestEndsAt: Long? = null
    /** Wall-clock of the last GPS fix; a fix older than 5 s reads as lost. Null until the first one. */
    private var lastFixMillis: Long? = null
    /** Peak drive force of the latest erg stroke in lbs; published only in erg mode. */
    private var lastPeakForceLbs: Double? = null

    private val mutableState = MutableStateFlow(RecorderState())

    class ActivePiece(val machine: PieceMachine, val spec: PieceSpec, val metronome: se.selronex.takt.core.piece.Metronome?) {
        var entity: PieceEntity? = null
        var block: BlockEntity? = null
        var workBlocksStarted = 0
        var blockIndex = 0

        /** Live accrual for the open block (distance/strokes/elapsed). Reset when a block opens; folded
         *  into the block entity on close. Null between blocks. */
        var blockStats: SegmentStats? = null

        /** Totals from work blocks already closed in this piece. The live UI adds the open block. */
        var closedDistanceM: Double = 0.0
        var closedMillis: Long = 0L
        var closedStrokes: Int = 0
    }

    private companion object

    /** The frames to send for a programmed erg workout, and how the erg has responded so far. */
    class ErgProgram(val frames: List<ByteArray>) {
        var accepted = false
        var failed = false
        var retried = false
        var workStarted = false
        var pmWorked = false
        var leftWorkout = false
    }

    private class Totals(
        val distanceM: Double,
        val movingMillis: Long,
        val strokes: Int,
        val paceDistanceM: Double
    ) {
        /**
         * Strokes per minute; null under one second or with no strokes. For example, 30 strokes
         * over 90,000 ms gives 30 / 1.5 = 20 spm.
         */
        fun avgRateSpm(): Double? =
            if (movingMillis < 1000 || strokes <= 0) null
            else strokes / (movingMillis / 60000.0)

        /**
         * Null under one second or one metre. For example, 500 m over 120,000 ms is a speed of 500
         * / 120 ≈ 4.17 m/s, which is then turned into a split over paceDistanceM.
         */
        fun avgSplitSec(): Double? =
            if (movingMillis < 1000 || distanceM < 1.0) null
            else Split.secondsPer(distanceM / (movingMillis / 1000.0), paceDistanceM)
    }

    private suspend fun openBlock(piece: ActivePiece, entity: PieceEntity, work: Boolean, now: Long, distanceM: Double) {
        // Post-increment: the first block gets index 0, and rests advance the index too.
        val b = BlockEntity(
            pieceId = entity.id, blockIndex = piece.blockIndex++, work = work, startMillis = now,
            endMillis = null, distanceM = 0.0, movingMillis = 0L, strokes = 0, avgRateSpm = null, avgSplitSec = null
        )
        val id = dao.insertBlock(b)
        // Keeps the inserted row id so the later updateBlock targets this row.
        piece.block = b.copy(id = id)
        // The segment starts at the given cumulative distance; handing it to liveMetrics is what
        // makes live accrual land in this block.
        val segment = SegmentStats(startMillis = now, startDistanceM = distanceM)
        piece.blockStats = segment
        liveMetrics.setSegment(segment)
    }

    private suspend fun closeBlock(piece: ActivePiece, now: Long) {
        val b = piece.block
        val stats = piece.blockStats
        // Even with nothing to write, the segment is detached so live metrics stop accruing into
        // it.
        if (b == null || stats == null) {
            piece.block = null; piece.blockStats = null; liveMetrics.setSegment(null); return
        }
        val finalized = withStats(b, stats, now).copy(endMillis = now)
        dao.updateBlock(finalized)
        // Every block row is written, but only work blocks add to the piece's closed totals.
        if (b.work) {
            piece.closedDistanceM += stats.distanceM
            piece.closedMillis += stats.elapsedMillis(now)
            piece.closedStrokes += stats.strokes
        }
        piece.block = null; piece.blockStats = null; liveMetrics.setSegment(null)
    }

    private suspend fun finishPiece(piece: ActivePiece, now: Long, abandoned: Boolean) {
        // Closing the block first folds an open work block into the closed totals and clears
        // blockStats, so pieceTotals below counts it exactly once.
        closeBlock(piece, now)
        // Without an entity the block is still closed, but no piece row is written.
        val pe = piece.entity ?: return
        dao.updatePiece(withTotals(pe, pieceTotals(piece, now)).copy(endMillis = now, abandoned = abandoned))
        // A null entity marks the piece as finished; withPieceTotals and pausedSec check for it.
        piece.entity = null
    }

    private fun pieceTotals(piece: ActivePiece, now: Long, live: Boolean = false): Totals {
        // Only an open work block adds to the piece; a rest block's live stats are left out, so
        // rests never count towards piece totals.
        val stats = piece.blockStats?.takeIf { piece.block?.work == true }
        // When live (erg mode), the open block's distance is read against the current cumulative
        // distance rather than the distance stored in its stats.
        val blockDistance = stats?.let { if (live) it.distanceAt(liveMetrics.cumulativeDistanceM) else it.distanceM } ?: 0.0
        return Totals(
            distanceM = piece.closedDistanceM + blockDistance,
            movingMillis = piece.closedMillis + (stats?.elapsedMillis(now) ?: 0L),
            strokes = piece.closedStrokes + (stats?.strokes ?: 0),
            paceDistanceM = liveMetrics.paceDistanceM,
        )
    }

    private fun withTotals(entity: PieceEntity, totals: Totals): PieceEntity = entity.copy(
        distanceM = totals.distanceM,
        movingMillis = totals.movingMillis,
        strokes = totals.strokes,
        avgRateSpm = totals.avgRateSpm(),
        avgSplitSec = totals.avgSplitSec()
    )

    private fun withStats(block: BlockEntity, stats: SegmentStats, now: Long): BlockEntity = block.copy(
        distanceM = stats.distanceM,
        movingMillis = stats.elapsedMillis(now), // wall-clock the block spanned — not summed splits
        strokes = stats.strokes,                 // actual counted strokes — not distance/spacing
        avgRateSpm = stats.avgRateSpm(),
        avgSplitSec = stats.avgSplitSec(liveMetrics.paceDistanceM)
    )

    private fun publish(now: Long) {
        val a = active
        val distance = liveMetrics.cumulativeDistanceM
        mutableState.value = RecorderState(
            sessionState = sessionMachine.state,
            currentSessionId = session?.id,
            snapshot = lastSnapshot?.copy(atMillis = now, projectedMillis = projectedMillis(a, now))?.let { base ->
                withPieceTotals(base, a, now)
            },
            pieceState = a?.machine?.state ?: se.selronex.takt.core.piece.PieceState.None,
            pieceSpec = a?.spec,
            remaining = a?.machine?.remaining(now, distance),
            blockLabel = a?.let { label(it) },
            gpsFix = lastFixMillis?.let { now - it <= 5_000 } ?: false,
            hrOn = heartRate.connected.value,
            outingDistanceM = liveMetrics.outing.distanceM,
            paused = liveMetrics.outing.paused,
            pieceMetronome = a?.metronome?.takeUnless { a.machine.state == se.selronex.takt.core.piece.PieceState.Done },
            pausedSec = if (a?.entity != null) pieceTotals(a, now).movingMillis else null,
            outingSource = session?.source ?: SessionSource.WATER,
            workout = runner?.let { it.index + 1 to it.count },
            workoutRestEndsAt = workoutRestEndsAt,
            ergLink = if (ergMode) erg?.link?.value else null,
            ergStrokeCount = ergStrokeCount,
            ergHint = if (ergMode) erg?.hint?.value else null,
            ergKind = knownKind(),
            ergPeakForceLbs = if (ergMode) lastPeakForceLbs else null,
        )
    }

    private fun withPieceTotals(snapshot: LiveSnapshot, piece: ActivePiece?, now: Long): LiveSnapshot {
        // Only open-ended pieces that are still recording get piece totals; other snapshots pass
        // through unchanged.
        if (piece == null || piece.spec !is PieceSpec.Open || piece.entity == null) return snapshot
        val totals = pieceTotals(piece, now, live = ergMode)
        // Metres per stroke in the piece's own frame (piece distance ÷ piece strokes).
        val mps = if (totals.strokes > 0) totals.distanceM / totals.strokes else null
        return snapshot.copy(
            distanceM = totals.distanceM,
            movingMillis = totals.movingMillis,
            strokes = totals.strokes,
            metersPerStroke = mps,
            avgRateSpm = totals.avgRateSpm(),
            avgSplitSec = totals.avgSplitSec(),
        )
    }

    private fun projectedMillis(piece: ActivePiece?, now: Long): Long? {
        // Projection needs an open block and a running piece; rests and finished pieces yield
        // null.
        if (piece == null || piece.blockStats == null) return null
        if (piece.machine.state !is se.selronex.takt.core.piece.PieceState.Running) return null
        val target = piece.machine.remaining(now, liveMetrics.cumulativeDistanceM)?.meters ?: return null
        // Uses the open block's own elapsed time and distance against the metres still remaining.
        return ProjectedFinish.millis(piece.blockStats?.elapsedMillis(now) ?: 0L, piece.blockStats?.distanceM ?: 0.0, target)
    }

    private fun label(piece: ActivePiece): String? {
        val spec = piece.spec
        val state = piece.machine.state
        return when {
            // Intervals are shown 1-based. Outside running and rest, the label names the next
            // interval from workBlocksStarted.
            state == se.selronex.takt.core.piece.PieceState.Done -> null
            spec is PieceSpec.Intervals -> when (state) {
                is se.selronex.takt.core.piece.PieceState.Running -> "Interval ${state.block + 1}/${spec.count} · work"
                is se.selronex.takt.core.piece.PieceState.Rest -> "Interval ${state.block + 1}/${spec.count} · rest"
                else -> "Interval ${piece.workBlocksStarted + 1}/${spec.count} · work"
            }
            else -> spec.label()
        }
    }
}

data class RecorderState(
    val sessionState: SessionState = SessionState.Idle,
    val currentSessionId: Long? = null,
    val snapshot: LiveSnapshot? = null,
    val pieceState: PieceState = PieceState.None,
    val pieceSpec: PieceSpec? = null,
    val remaining: Remaining? = null,
    val blockLabel: String? = null,
    val gpsFix: Boolean = false,
    val hrOn: Boolean = false,
    val outingDistanceM: Double = 0.0,
    val paused: Boolean = false,
    /** The open piece's metronome; null once the piece is done. */
    val pieceMetronome: Metronome? = null,
    /** The open piece's moving time over its work blocks, in milliseconds. */
    val pausedSec: Long? = null,
    /** Where the outing's samples come from. */
    val outingSource: SessionSource = SessionSource.WATER,
    /** The running workout step as (1-based index, count). */
    val workout: Pair<Int, Int>? = null,
    val workoutRestEndsAt: Long? = null,
    val ergLink: ErgLink? = null,
    val ergStrokeCount: Int? = null,
    val ergHint: ErgHint? = null,
    val ergKind: ErgKind? = null,
    val ergPeakForceLbs: Double? = null,
)
