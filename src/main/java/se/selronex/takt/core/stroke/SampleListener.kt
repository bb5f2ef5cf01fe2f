package se.selronex.takt.core.stroke

// Observer of the detector's sample stream.
interface SampleListener {
    fun onSample(
        timeNanos: Long,
        value: Float,
    )

    fun reset()
}
