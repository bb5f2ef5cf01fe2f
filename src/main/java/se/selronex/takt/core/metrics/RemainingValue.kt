package se.selronex.takt.core.metrics

// The formatted "amount left": what to draw and whether it's nearly done.
data class RemainingValue(
    val text: String,
    val nearEnd: Boolean,
)
