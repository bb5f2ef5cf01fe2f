package se.selronex.takt.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

import se.selronex.takt.core.export.ExportLap
import se.selronex.takt.core.export.ExportPoint
import se.selronex.takt.core.export.ExportSession
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.data.entities.PieceEntity
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.data.entities.StrokeEntity
import se.selronex.takt.data.entities.TrackPointEntity

/**
 * Maps the [SessionEntity] aggregate, with its pieces, blocks, trackpoints and
 * strokes, into the [ExportSession] value type, including its laps.
 */
object ExportMapper {

    /**
     * Locale.ROOT keeps the stamp's digits and separators the same whatever the device locale is.
     */
    private val nameFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

    /** Loads the session's aggregate from [dao] and maps it to an [ExportSession]. */
    suspend fun load(
        dao: SessionDao,
        sessionId: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): ExportSession? {
        val session = dao.session(sessionId) ?: return null
        // Blocks are fetched with one query per piece.
        val pieces = dao.pieces(sessionId).map { piece -> piece to dao.blocks(piece.id) }
        val trackPoints = dao.trackPoints(sessionId)
        val strokes = dao.strokes(sessionId)
        return map(session, pieces, trackPoints, zone, strokes)
    }

    /**
     * Maps [session] + [trackPoints] to an [ExportSession]. Each trackpoint
     * carries the watts of the nearest-in-time powered stroke, if one is close
     * enough (see [ExportPoint.watts]).
     */
    internal fun map(
        session: SessionEntity,
        pieces: List<Pair<PieceEntity, List<BlockEntity>>>,
        trackPoints: List<TrackPointEntity>,
        zone: ZoneId,
        strokes: List<StrokeEntity> = emptyList(),
    ): ExportSession {
        // Strokes without power are dropped before matching, so a point can still take watts from
        // a farther powered stroke inside the window. Sorting both lists lets the matcher walk
        // them in a single pass.
        val powerStrokes = strokes.filter { it.powerW != null }.sortedBy { it.timeMillis }
        val sortedPoints = trackPoints.sortedBy { it.timeMillis }
        val wattsAt = wattsByPoint(powerStrokes, sortedPoints)
        val points = sortedPoints.mapIndexed { i, point ->
            ExportPoint(
                timeMillis = point.timeMillis,
                lat = point.lat,
                lon = point.lon,
                altitudeM = point.altitudeM,
                distanceM = point.distanceM,
                heartRate = point.heartRate,
                rateSpm = point.rateSpm,
                watts = wattsAt[i],
            )
        }
        // A session with no end time counts as ending at its start.
        val end = session.endMillis ?: session.startMillis
        // The session ends no earlier than its last trackpoint, so the span and
        // every lap cover all of the recorded points.
        val contentEnd = maxOf(end, points.lastOrNull()?.timeMillis ?: session.startMillis)

        return ExportSession(
            start = session.startMillis,
            end = contentEnd,
            name = name(session.boat, session.startMillis, zone),
            distanceM = session.distanceM,
            points = points,
            laps = laps(session.startMillis, contentEnd, pieces, points),
            description = description(session),
        )
    }

    fun name(boat: String?, startMillis: Long, zone: ZoneId): String {
        val stamp = nameFormat.format(Instant.ofEpochMilli(startMillis).atZone(zone))
        return buildString {
            append("Row ")
            if (!boat.isNullOrBlank()) append(boat).append(" ")
            append(stamp)
        }
    }

    // Nearest-in-time stroke watts for each trackpoint, or null where no stroke
    // was recorded close enough in time. Both lists must be sorted by time.
    private fun wattsByPoint(
        powerStrokes: List<StrokeEntity>,
        sortedPoints: List<TrackPointEntity>,
    ): List<Int?> {
        // The cursor only moves forward because the points are sorted. It stops at the first
        // stroke not earlier than the point, so before and after bracket the point.
        var cursor = 0
        return sortedPoints.map { point ->
            while (cursor < powerStrokes.size && powerStrokes[cursor].timeMillis < point.timeMillis) {
                cursor++
            }
            val after = powerStrokes.getOrNull(cursor)
            val before = powerStrokes.getOrNull(cursor - 1)
            // On a tie the earlier stroke wins, since minByOrNull keeps the first minimum. For
            // example, a point at 10_000 ms with strokes at 8_500 and 11_000 ms takes the later
            // stroke: it is 1_000 ms away, which is within the window.
            val nearest = listOfNotNull(before, after)
                .minByOrNull { abs(it.timeMillis - point.timeMillis) }
                ?.takeIf { abs(it.timeMillis - point.timeMillis) <= WATTS_WINDOW_MILLIS }
            nearest?.powerW
        }
    }

    /**
     * Null when boat and notes are both null or blank. Otherwise the non-blank ones are joined
     * with a newline.
     */
    private fun description(session: SessionEntity): String? =
        listOfNotNull(
            session.boat?.takeIf { it.isNotBlank() },
            session.notes?.takeIf { it.isNotBlank() },
        ).joinToString("\n").ifEmpty { null }

    /**
     * The session's laps: the segments of every piece, with free laps filling
     * the gaps before, between and after them. Adjacent entries share their
     * boundaries so the result tiles the whole session.
     */
    private fun laps(
        sessionStart: Long,
        sessionEnd: Long,
        pieces: List<Pair<PieceEntity, List<BlockEntity>>>,
        points: List<ExportPoint>,
    ): List<ExportLap> {
        // Blocks within a piece come out in index order, so the final sort by start puts all
        // segments in time order.
        val all = pieces
            .sortedBy { it.first.startMillis }
            .flatMap { (piece, blocks) -> piece.segments(blocks) }
            .sortedBy { it.start }

        val laps = mutableListOf<ExportLap>()
        var at = sessionStart
        all.forEachIndexed { i, seg ->
            // A segment starts no earlier than where the previous lap ended.
            val segStart = maxOf(seg.start, at)
            // An empty gap yields no free lap, so back-to-back segments get nothing between them.
            freeLap(at, segStart, points)?.let(laps::add)
            // An open-ended segment runs to the next segment's start or the
            // session's end, and never ends before it starts.
            val segEnd = maxOf(seg.end ?: all.getOrNull(i + 1)?.start ?: sessionEnd, segStart)
            laps.add(
                ExportLap(segStart, segEnd, distanceBetween(points, segStart, segEnd), seg.strokes, seg.label, seg.rest)
            )
            at = segEnd
        }
        // The trailing free lap runs to the session end. With no pieces it is the only lap.
        freeLap(at, sessionEnd, points)?.let(laps::add)
        return laps
    }

    /** The piece as a single segment, or one segment per block when it has blocks. */
    private fun PieceEntity.segments(blocks: List<BlockEntity>): List<Segment> {
        val label = PieceSpecJson.decodeStored(spec).label()
        if (blocks.isEmpty()) {
            return listOf(Segment(startMillis, endMillis, strokes, label, false))
        }
        return blocks
            .sortedBy { it.index }
            .map { block ->
                Segment(
                    start = block.startMillis,
                    end = block.endMillis,
                    strokes = block.strokes,
                    label = if (block.work) label else REST,
                    rest = !block.work,
                )
            }
    }

    // Lap labels for free rowing and for rest blocks.
    private const val FREE = "Free"
    private const val REST = "Rest"

    /** A free-rowing lap over `[start, end)`, or null if the span is empty. */
    private fun freeLap(start: Long, end: Long, points: List<ExportPoint>): ExportLap? =
        if (end <= start) null
        else ExportLap(start, end, distanceBetween(points, start, end), strokes = 0, label = FREE)

    /** Distance covered over `[start, end]`, from the cumulative track distance. */
    private fun distanceBetween(points: List<ExportPoint>, start: Long, end: Long): Double =
        distanceAt(points, end) - distanceAt(points, start)

    /**
     * Cumulative track distance at [time], linearly interpolated between the
     * two points bracketing it. It is 0 before the first point or when there
     * are no points, and the last point's distance from the last point on.
     */
    private fun distanceAt(points: List<ExportPoint>, time: Long): Double {
        val first = points.firstOrNull() ?: return 0.0
        if (time < first.timeMillis) return 0.0
        val last = points.last()
        if (time >= last.timeMillis) return last.distanceM
        // Here time lies in [first, last), so next is at least 1 and span is positive. For
        // example, points at 0 ms/0 m and 10_000 ms/100 m give 25.0 m at 2_500 ms.
        val next = points.indexOfFirst { it.timeMillis > time }
        val before = points[next - 1]
        val after = points[next]
        val span = after.timeMillis - before.timeMillis
        return before.distanceM + (after.distanceM - before.distanceM) * (time - before.timeMillis) / span
    }

    // A stroke is matched to a trackpoint only within this window; beyond it the
    // point is recorded without watts.
    private const val WATTS_WINDOW_MILLIS = 2_000L

    /** A stroke-carrying stretch of a piece: the whole piece, or one of its blocks. */
    private class Segment(
        val start: Long,
        val end: Long?,
        val strokes: Int,
        val label: String,
        val rest: Boolean,
    )
}
