@file:JvmName("WorkoutEditorViewModelKt")

package se.selronex.takt.ui.workout

import androidx.lifecycle.SavedStateHandle

/**
 * Applies each step-editor result stored in [handle] under "workoutStep" to
 * this view model and clears it afterwards.
 */
suspend fun WorkoutEditorViewModel.consumeStepResults(handle: SavedStateHandle) {
    handle.getStateFlow<String?>("workoutStep", null).collect { value ->
        if (value != null) {
            applyStepResult(value)
            // Clearing the key applies each result once; the resulting null emission is skipped.
            handle["workoutStep"] = null
        }
    }
}
