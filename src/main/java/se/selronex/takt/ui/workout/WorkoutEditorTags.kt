package se.selronex.takt.ui.workout

/**
 * Test tags for the workout editor Compose UI.
 */
object WorkoutEditorTags {
    /** Tag for a step row in the editor list. */
    const val STEP = "workoutStep"
}
