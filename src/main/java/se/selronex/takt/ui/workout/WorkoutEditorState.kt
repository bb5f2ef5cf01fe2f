package se.selronex.takt.ui.workout

import se.selronex.takt.core.workout.WorkoutStep

/**
 * Editor form state. [entries] carries the editor ids of the steps; [malformedRests]
 * holds the ids of rest steps with an invalid value, and Save stays disabled while
 * it is non-empty.
 */
data class WorkoutEditorState(
    val name: String = "",
    val entries: List<EditorStep> = emptyList(),
    val loaded: Boolean = true,
    val saving: Boolean = false,
    val malformedRests: Set<Long> = emptySet(),
) {
    /** The plain step list the domain layer understands. */
    val steps: List<WorkoutStep>
        get() = entries.map { it.step }

    /** True once loaded and not saving, with a non-blank name, at least one step and no malformed rests. */
    val canSave: Boolean
        get() = loaded && !saving && name.isNotBlank() && entries.isNotEmpty() && malformedRests.isEmpty()
}
