/*
 * Immutable status snapshot whose type and state fields are plain Ints; all seven leading fields
 * are required, and the last three default to null.
 */
package se.selronex.takt.core.erg

data class ErgStatus(
    val elapsedMillis: Long,
    val distanceM: Double,
    val workoutType: Int,
    val intervalType: Int,
    val workoutState: Int,
    val rowingState: Int,
    val strokeState: Int,
    val totalWorkDistanceM: Int? = null,
    val workoutDurationMillis: Long? = null,
    val dragFactor: Int? = null,
)
