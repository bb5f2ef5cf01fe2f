package se.selronex.takt.record

import se.selronex.takt.core.workout.WorkoutStep

/** Walks a workout's steps during a recording: the flat step list, a cursor, and the rest math.
 */
class WorkoutRunner(val steps: List<WorkoutStep>) {
    /** Index of the step currently being run. */
    var index = 0
        /**
         * Only advance() moves index, so it stays within 0..count.
         */
        private set

    /** Total number of steps. */
    val count: Int get() = steps.size

    /** The step now running, or null once the workout is complete. */
    fun current(): WorkoutStep? = steps.getOrNull(index)

    /** Move to the next step and return it, or null when the workout is complete. */
    fun advance(): WorkoutStep? {
        // With 3 steps, advance() returns steps 1, 2, then null; index stops at 3. An empty list
        // returns null at once.
        if (index >= steps.size) return null
        index++
        return current()
    }

    /** Seconds to rest after the current step — 0 on the final step (no trailing rest). */
    fun restAfterCurrent(): Int =
        if (index >= steps.size - 1) 0 else steps[index].restSeconds
}
