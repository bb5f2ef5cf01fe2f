package se.selronex.takt.ui.workout

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.WorkoutDao
import se.selronex.takt.data.WorkoutJson

/** Editable copy of a workout, with the save ([save]) and delete ([deleteWorkout]) actions. */
class WorkoutEditorViewModel(
    private val dao: WorkoutDao,
    private val id: Long,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private var createdMillis: Long? = null
    private var nextId = 0L
    // Existing workouts start unloaded, so edit() drops any change made before the stored copy
    // arrives.
    private val mutableState = MutableStateFlow(WorkoutEditorState(loaded = id == NEW_ID))
    val state: StateFlow<WorkoutEditorState> = mutableState
    val isNew: Boolean = id == NEW_ID

    init {
        if (!isNew) {
            viewModelScope.launch {
                // With no stored row, only the loaded flag is set, so editing starts from an empty
                // state.
                dao.get(id)?.let { entity ->
                    createdMillis = entity.createdMillis
                    val workout = WorkoutJson.toWorkout(entity)
                    mutableState.value = WorkoutEditorState(
                        name = workout.name,
                        entries = workout.steps.map { it.entry() },
                    )
                } ?: mutableState.update { it.copy(loaded = true) }
            }
        }
    }

    fun setName(value: String) = edit { it.copy(name = value) }

    // A swap moves the step along with its stable id.
    fun moveUp(index: Int) = edit { state ->
        if (index in 1..state.entries.lastIndex) {
            state.copy(entries = state.entries.swapped(index - 1, index))
        } else {
            state
        }
    }

    fun moveDown(index: Int) = edit { state ->
        if (index in 0 until state.entries.lastIndex) {
            state.copy(entries = state.entries.swapped(index, index + 1))
        } else {
            state
        }
    }

    // Also drops the step's malformed mark, so the set holds no ids of removed steps.
    fun delete(index: Int) = edit { state ->
        val entry = state.entries.getOrNull(index) ?: return@edit state
        state.copy(
            entries = state.entries - entry,
            malformedRests = state.malformedRests - entry.id,
        )
    }

    fun setRest(index: Int, seconds: Int?) = edit { state ->
        if (index !in state.entries.indices) return@edit state
        // A rest marked malformed ignores input.
        if (state.entries[index].id in state.malformedRests) return@edit state
        // For example, null or -5 gives 0 and 7000 gives 5999.
        val rest = (seconds ?: 0).coerceIn(0, 5999)
        state.copy(
            entries = state.entries.mapIndexed { i, entry ->
                if (i == index) entry.copy(step = entry.step.copy(restSeconds = rest)) else entry
            },
        )
    }

    fun addStep(step: WorkoutStep) = edit { it.copy(entries = it.entries + step.entry()) }

    /** Replaces the step at [index], keeping its rest period (rest is edited separately). */
    fun replaceStep(index: Int, step: WorkoutStep) = edit { state ->
        val entry = state.entries.getOrNull(index) ?: return@edit state
        val replaced = entry.copy(step = step.copy(restSeconds = entry.step.restSeconds))
        state.copy(entries = state.entries.mapIndexed { i, s -> if (i == index) replaced else s })
    }

    /**
     * Applies a step-editor result. A negative index adds the step, any other
     * index replaces the step there. Results that can't be decoded are ignored.
     */
    fun applyStepResult(json: String) {
        val (index, step) = WorkoutJson.decodeStepResult(json) ?: return
        if (index < 0) addStep(step) else replaceStep(index, step)
    }

    /**
     * Marks or unmarks the rest period of the step [id] as malformed. While
     * marked, rest input to that step is ignored ([setRest]).
     */
    fun setRestMalformed(id: Long, malformed: Boolean) = edit { state ->
        state.copy(
            malformedRests = if (malformed) state.malformedRests + id else state.malformedRests - id,
        )
    }

    // Ids come from a per-instance counter, so they stay unique and follow a step through moves;
    // malformedRests is keyed by them.
    private fun WorkoutStep.entry() = EditorStep(nextId++, this)

    /** Persists the workout. Returns false when it can't be saved or saving fails. */
    suspend fun save(): Boolean {
        // claim sets saving before the first suspension, so a concurrent save or delete is
        // refused.
        if (!claim { it.canSave }) return false
        val current = mutableState.value
        val now = clock()
        val entity = WorkoutJson.toEntity(Workout(id, current.name.trim(), current.steps), now)
        // On success saving stays set, so later save and delete calls are refused.
        return release {
            if (isNew) {
                dao.insert(entity)
            } else {
                // Keeps the stored creation time, or uses now if none was recorded.
                dao.update(entity.copy(createdMillis = createdMillis ?: now))
            }
        }
    }

    /** Deletes the workout. Returns whether it was deleted; new workouts and ongoing saves return false. */
    suspend fun deleteWorkout(): Boolean {
        if (isNew || !claim { !it.saving }) return false
        // A missing row still counts as success, since the action completes without throwing.
        return release { dao.get(id)?.let { dao.delete(it) } }
    }

    /** Applies [transform] to the current state, once loaded. */
    private fun edit(transform: (WorkoutEditorState) -> WorkoutEditorState) = mutableState.update {
        if (it.loaded) transform(it) else it
    }

    /** Runs [action] while saving is claimed, releasing the claim on failure. Returns whether it completed normally. */
    private suspend fun release(action: suspend () -> Unit): Boolean {
        return try {
            action()
            true
        } catch (error: CancellationException) {
            mutableState.update { it.copy(saving = false) }
            throw error
        } catch (_: Exception) {
            mutableState.update { it.copy(saving = false) }
            false
        }
    }

    /** Atomically locks saving when [allowed] passes. Returns whether it was claimed. */
    private fun claim(allowed: (WorkoutEditorState) -> Boolean): Boolean = mutableState.getAndUpdate {
        // getAndUpdate returns the state the update was applied to, so testing it tells whether
        // this call took the lock.
        if (allowed(it)) it.copy(saving = true) else it
    }.let(allowed)

    // Reads come from the original list, so each side gets the old value: [a, b] swapped(0, 1)
    // gives [b, a].
    private fun <T> List<T>.swapped(first: Int, second: Int): List<T> = toMutableList().apply {
        set(first, this@swapped[second])
        set(second, this@swapped[first])
    }

    companion object {
        const val NEW_ID = 0L
    }
}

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
