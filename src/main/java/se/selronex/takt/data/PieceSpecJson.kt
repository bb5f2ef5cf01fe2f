package se.selronex.takt.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Target
import se.selronex.takt.core.piece.Work

/**
 * Codec for a [PieceSpec].
 *
 * Two fns, two trust levels:
 * - [encode]/[decode] are the **strict interchange** format: they validate the shape and Work invariants and
 *   throw on malformed input.
 * - [decodeStored] is the **lenient stored-row** read: it NEVER throws. A piece-shape corruption degrades to
 *   [PieceSpec.Open], a target corruption degrades to dropping the optional [Target] while keeping the piece,
 *   and a Work/rest corruption falls through to the same degrade.
 */
object PieceSpecJson {

    /**
     * Defaults are encoded, so absent fields are written as explicit nulls rather than omitted.
     */
    private val json = Json { encodeDefaults = true }

    fun encode(spec: PieceSpec): String = json.encodeToString(SpecDto.serializer(), spec.toDto())

    /** Throws [IllegalArgumentException] on malformed JSON or an invalid spec. */
    fun decode(json: String): PieceSpec = PieceSpecJson.json.decodeFromString(SpecDto.serializer(), json).toSpec()

    /** Lenient: any malformed/corrupt stored row degrades to an Open piece — this never throws. */
    fun decodeStored(json: String): PieceSpec = try {
        // Malformed JSON and unknown keys throw SerializationException, which is a subclass of
        // IllegalArgumentException, so the outer catch covers them and the row reads as Open.
        val dto = PieceSpecJson.json.decodeFromString(SpecDto.serializer(), json)
        try {
            dto.toSpec()
        } catch (_: IllegalArgumentException) {
            try {
                // Shape errors recur here because only the target fields change, so a bad count,
                // work or rest still ends in Open.
                dto.withoutTarget().toSpec() // a corrupt target alone shouldn't null the piece — drop it, keep the shape
            } catch (_: IllegalArgumentException) {
                // This Open carries no target, even one that was valid in the row.
                PieceSpec.Open() // Work/rest (or structure) corrupt — degrade the piece too, never throw
            }
        }
    } catch (_: IllegalArgumentException) {
        PieceSpec.Open()
    }

    /**
     * Positional arguments must follow SpecDto's constructor order, or fields silently swap.
     */
    private fun SpecDto.withoutTarget(): SpecDto = SpecDto(
        kind, meters, millis, count, workKind, workMeters, workMillis, restMillis,
        targetSplitSec = null, targetRateSpm = null,
    )

    // Flat DTO for the JSON form of a piece spec.
    @Serializable
    private class SpecDto(
        val kind: String,
        val meters: Int? = null, val millis: Long? = null,   // distance / time pieces
        val count: Int? = null, val workKind: String? = null,                 // intervals
        val workMeters: Int? = null, val workMillis: Long? = null,
        val restMillis: Long? = null,
        val targetSplitSec: Double? = null, val targetRateSpm: Int? = null,   // optional target
    )

    private fun PieceSpec.toDto(): SpecDto {
        val ts = target?.splitSec
        val tr = target?.rateSpm
        return when (this) {
            is PieceSpec.Distance -> SpecDto("distance", meters = meters, targetSplitSec = ts, targetRateSpm = tr)
            is PieceSpec.Time -> SpecDto("time", millis = millis, targetSplitSec = ts, targetRateSpm = tr)
            is PieceSpec.Intervals -> when (val w = work) {
                is Work.Distance -> SpecDto(
                    "intervals", count = count, workKind = "distance",
                    workMeters = w.meters, restMillis = restMillis, targetSplitSec = ts, targetRateSpm = tr,
                )
                is Work.Time -> SpecDto(
                    "intervals", count = count, workKind = "time",
                    workMillis = w.millis, restMillis = restMillis, targetSplitSec = ts, targetRateSpm = tr,
                )
            }
            is PieceSpec.Open -> SpecDto("open", targetSplitSec = ts, targetRateSpm = tr)
        }
    }

    private fun SpecDto.toTarget(): Target? {
        // Either field alone still yields a Target, with the other left null.
        if (targetSplitSec == null && targetRateSpm == null) return null // no target — plain piece
        // A NaN split fails `> 0` as well, so it is rejected here too.
        targetSplitSec?.let { require(it > 0) { "targetSplitSec must be positive" } }
        targetRateSpm?.let { require(it > 0) { "targetRateSpm must be positive" } }
        return Target(splitSec = targetSplitSec, rateSpm = targetRateSpm)
    }

    private fun SpecDto.toSpec(): PieceSpec = when (kind) {
        "distance" -> PieceSpec.Distance(meters.positive("meters"), toTarget())
        "time" -> PieceSpec.Time(millis.positive("millis"), toTarget())
        "open" -> PieceSpec.Open(toTarget())
        "intervals" -> {
            val n = count.positive("count")
            // Only the field matching workKind is read; "distance" with only workMillis set fails
            // as missing workMeters.
            val w: Work = when (workKind) {
                "distance" -> Work.Distance(workMeters.positive("workMeters"))
                "time" -> Work.Time(workMillis.positive("workMillis"))
                else -> throw IllegalArgumentException("Unknown work kind: $workKind")
            }
            // Zero rest is allowed, unlike count and work size.
            val rest = restMillis.required("restMillis").also {
                require(it >= 0) { "restMillis must not be negative" }
            }
            PieceSpec.Intervals(n, w, rest, toTarget())
        }
        else -> throw IllegalArgumentException("Unknown piece spec kind: $kind")
    }

    /**
     * The check compares as Double so one helper covers Int and Long; 0 or -5 are rejected, and a
     * missing value fails first as "Missing".
     */
    private fun <T : Number> T?.positive(name: String): T = required(name).also {
        require(it.toDouble() > 0) { "$name must be positive" }
    }

    private fun <T : Any> T?.required(name: String): T =
        this ?: throw IllegalArgumentException("Missing $name in piece spec")
}
