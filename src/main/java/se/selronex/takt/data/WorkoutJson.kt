package se.selronex.takt.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.entities.WorkoutEntity

/**
 * Codes a [Workout]'s steps to their JSON text form and back. Each step holds its piece's
 * JSON-encoded `spec` (written by [PieceSpecJson]), the rest after the piece, the countdown
 * `start` and the metronome mode.
 *
 * Decoding is tolerant of corrupt text: a damaged `steps` value reads back as no steps.
 */
object WorkoutJson {
    /** The JSON text of a whole workout's step list, ready to store. */
    fun encode(steps: List<WorkoutStep>): String = JsonArray(steps.map(::toJson)).toString()

    /**
     * The steps back from [json] (as [encode] produced it), in order. Text that is not a JSON
     * array gives no steps; entries that don't decode to a step are skipped.
     */
    fun decodeStored(json: String): List<WorkoutStep> {
        val array = try {
            // Parse failures throw SerializationException, which is an IllegalArgumentException, so
            // the catch covers them.
            Json.parseToJsonElement(json) as? JsonArray
        } catch (e: IllegalArgumentException) {
            null
        } ?: return emptyList()
        // Bad entries are dropped one by one, so a single damaged step does not lose the rest of
        // the workout.
        return array.mapNotNull(::toStep)
    }

    /** One step as JSON text. */
    fun encodeStep(step: WorkoutStep): String = toJson(step).toString()

    /** A single step back from JSON text, or null when the text is damaged. */
    fun decodeStep(json: String): WorkoutStep? =
        try {
            toStep(Json.parseToJsonElement(json))
        } catch (e: IllegalArgumentException) {
            null
        }

    /** An index and its step, packed together as JSON text. */
    fun encodeStepResult(index: Int, step: WorkoutStep): String =
        JsonObject(
            mapOf("index" to JsonPrimitive(index), "step" to toJson(step)),
        ).toString()

    /** The index and step [encodeStepResult] packed, or null when the text is damaged. */
    fun decodeStepResult(json: String): Pair<Int, WorkoutStep>? {
        val obj = try {
            Json.parseToJsonElement(json) as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        } ?: return null
        // A non-integer or out-of-range index gives null rather than a truncated value.
        val index = (obj["index"] as? JsonPrimitive)?.intOrNull ?: return null
        val step = obj["step"]?.let(::toStep) ?: return null
        return index to step
    }

    /**
     * Damaged stored steps give a workout with no steps rather than failing.
     */
    fun toWorkout(entity: WorkoutEntity): Workout =
        Workout(entity.id, entity.name, decodeStored(entity.steps))

    /**
     * [now] fills both trailing fields, so a fresh entity has them equal.
     */
    fun toEntity(workout: Workout, now: Long): WorkoutEntity =
        WorkoutEntity(
            workout.id,
            workout.name,
            encode(workout.steps),
            now,
            now,
        )

    /**
     * The spec is parsed back into an element so it nests as a JSON object rather than a quoted
     * string. [toStep] only accepts an object at `spec`.
     */
    private fun toJson(step: WorkoutStep): JsonElement =
        JsonObject(
            mapOf(
                "spec" to Json.parseToJsonElement(PieceSpecJson.encode(step.spec)),
                "restSeconds" to JsonPrimitive(step.restSeconds),
                // A start without a countdown length is written as JSON null.
                "countdownSeconds" to (step.start.countdownSeconds?.let { JsonPrimitive(it) } ?: JsonNull),
                "metronome" to JsonPrimitive(step.metronome.name),
            ),
        )

    /**
     * A step back from its JSON object, or null when the object is malformed, its `spec` is
     * open-ended, or its rest is missing or negative. A countdown that is not one of
     * [Start.OPTIONS] falls back to [Start.FIRST_STROKE].
     */
    private fun toStep(element: JsonElement): WorkoutStep? {
        val obj = element as? JsonObject ?: return null
        // The nested object is turned back into text because [PieceSpecJson.decodeStored] reads a
        // string.
        val spec = (obj["spec"] as? JsonObject)?.toString()
            ?.let(PieceSpecJson::decodeStored)
            ?.takeUnless { it is PieceSpec.Open }
            ?: return null
        val rest = (obj["restSeconds"] as? JsonPrimitive)?.intOrNull
            ?.takeIf { it >= 0 }
            ?: return null
        val countdown = (obj["countdownSeconds"] as? JsonPrimitive)?.intOrNull
            ?.takeIf { it in Start.OPTIONS }
        // A null countdown, as [toJson] writes it, also reads back as [Start.FIRST_STROKE].
        val start = countdown?.let(::Start) ?: Start.FIRST_STROKE
        // A missing or unknown metronome value falls back to the default rather than dropping
        // the whole step.
        val metronome = (obj["metronome"] as? JsonPrimitive)?.contentOrNull
            ?.let { name -> MetronomeMode.entries.firstOrNull { it.name == name } }
            ?: MetronomeMode.OFF
        return WorkoutStep(spec, rest, start, metronome)
    }
}
