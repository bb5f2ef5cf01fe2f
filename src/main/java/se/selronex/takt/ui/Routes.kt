package se.selronex.takt.ui

import android.net.Uri

/** Builders for the parameterised routes that [TaktNavHost] declares. */
object Routes {
    fun session(id: Long): String = "session/$id"

    /** 0 opens a new workout. */
    fun workout(id: Long): String = "workout/$id"

    fun raceDetail(id: Long): String = "race/$id"

    /** [step] -2 sets up a piece to row, -1 adds a workout step, 0 or more edits that step;
     *  [seed] is the step's JSON (WorkoutJson.encodeStep), encoded for the URI. */
    fun piece(step: Int = -2, seed: String? = null): String =
        if (seed == null) "piece?step=$step" else "piece?step=$step&seed=${Uri.encode(seed)}"
}
