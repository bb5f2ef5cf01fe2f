package se.selronex.takt.audio

/** Decides whether a flushing prompt may interrupt speech that must finish. */
class FlushProtection {
    @Volatile private var protectedUntilMillis: Long = 0

    fun protect(
        nowMillis: Long,
        millis: Long,
    ) {
        if (millis > 0) {
            // Only extends the window: protect(1000, 500) then protect(1100, 100) keeps 1500.
            protectedUntilMillis = maxOf(protectedUntilMillis, nowMillis + millis)
        }
    }

    /**
     * Flushing is allowed from the end instant on, and from the start.
     */
    fun shouldFlush(nowMillis: Long): Boolean = nowMillis >= protectedUntilMillis
}
