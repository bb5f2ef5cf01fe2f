package se.selronex.takt.record

/**
 * Wall-clock milliseconds since the Unix epoch, so values jump if the system clock changes.
 */
internal object CurrentTimeMillis : () -> Long {
    override inline operator fun invoke(): Long = System.currentTimeMillis()
}
