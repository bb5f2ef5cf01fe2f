package se.selronex.takt.core.audio

/**
 * The tone recipe: sample rate, envelope and the per-cue tones, as shared data.
 */
object Tones {
    /**
     * This matches SineTone's default sample rate. At this rate the 10 ms ramp spans 441 samples.
     */
    const val SAMPLE_RATE = 44_100

    /** Linear fade-in/out at each end, to avoid clicks. */
    const val RAMP_MILLIS = 10

    /**
     * GO shares its pitch with DONE_HIGH, and TICK shares its pitch with DONE_LOW. Changing one
     * leaves the other unchanged.
     */
    val GO = Tone(frequencyHz = 1320.0, durationMillis = 400)
    val TICK = Tone(frequencyHz = 880.0, durationMillis = 120)
    val BEAT = Tone(frequencyHz = 660.0, durationMillis = 60)
    val DONE_LOW = Tone(frequencyHz = 880.0, durationMillis = 150)
    val DONE_HIGH = Tone(frequencyHz = 1320.0, durationMillis = 150)

    /** The rest-start cue: one tone, the rest has begun. */
    val REST = Tone(frequencyHz = 660.0, durationMillis = 150)

    /** The finish is the low tone followed by the high, in order. */
    val DONE: List<Tone> = listOf(DONE_LOW, DONE_HIGH)
}
