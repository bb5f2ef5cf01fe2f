package se.selronex.takt.ui.workout

import se.selronex.takt.core.workout.WorkoutStep

/**
 * A step in the editor's list, paired with an [id] that identifies its row.
 */
data class EditorStep(val id: Long, val step: WorkoutStep)
