package se.selronex.takt.core.audio

/**
 * Pure mapping from one stroke-count update to the stroke count to announce: the
 * highest multiple of [every] crossed going from [last] to [now]. A count can
 * jump past a multiple, so a multiple crossed mid-jump is announced too. Null
 * when no multiple is crossed (including when [now] drops below [last]), when
 * [every] is not positive, or when [last] is negative.
 */
object StrokeCrossing {
    fun crossed(last: Int, now: Int, every: Int): Int? =
        if (every <= 0 || last < 0) null else
            (now / every).takeIf { it > last / every }?.let { it * every }
}
