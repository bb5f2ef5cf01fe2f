/*
 * Randomization settings for synthetic strokes; values equal to NONE make generate use the
 * unjittered ramp.
 */
package se.selronex.takt.core.stroke

data class StrokeVariation(

    val removeMean: Boolean = false,

    val periodJitter: Double = 0.0,

    val amplitudeJitter: Double = 0.0,

    val baselineDriftMps2PerMin: Float = 0.0f,

    val seed: Long = 1L,
) {
    companion object {
        val NONE = StrokeVariation()
    }
}
